/*
 * Captures the ebook container as a bitmap, shows it in an ImageView laid over the page inside the
 * host's dim layout, and slides that image away with a view animation so the page appears to turn.
 * The screenshot bitmap field is the shared state: while it is non-null both create methods refuse
 * a new capture, and removeAnimationBitmapIfExists recycles it and resets it to null. A caller
 * first creates the screenshot and then animates it, either automatically after a delay, on a
 * click, or by calling animateEBookContainerScreenshot directly. The end of the animation, a click
 * that dismisses the image, or a Timer-based emergency timeout each run cleanup, and each of them
 * can also run the end callback.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvotro.bookshelf.datamodel.DBDocument;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for:
 * - managing ebook page turn animations
 * - controlling page turn related events and callbacks
 * - cleaning up the page turn screenshot when the animation fails or times out.
 */
public final class EBookFragmentControllerPageTurnAnimator {

    /**
     * This Timer prevents the app from unresponsiveness caused by the failure of view animation.
     */
    private Timer emergencyTimer;

    /**
     * Fragment whose views are read and changed here; a null host makes creation, animation and
     * cleanup return early.
     */
    private EBookFragment host;
    /**
     * Non-null while a screenshot is in progress, so creation is refused until cleanup recycles it
     * and sets it back to null.
     */
    private Bitmap mScreenShotAnimationBitmap;
    /**
     * Delay before an automatically started animation; it also decides selfManagedAnimation.
     */
    private int selfManagingAnimationDelayInms;
    private Runnable onAnimationStartCallback,
                     onAnimationEndCallback,
                     onWhenThereIsNoAnimation;

    /**
     * Enables automatic start in both create methods.
     */
    private boolean selfManagedAnimation;
    /**
     * The resource id is replaced by each createAndShowEBookContainerScreenshot2 call and reused
     * by the click path; the emergency timeout defaults to 1000 ms.
     */
    private int
            animationDurationInms,
            customAnimationResourceId = DEFAULT_ANIMATION_ID,
            emergencyTimerTimeoutInMs = 1000;
    /**
     * Sentinel telling animateEBookContainerScreenshot to choose a slide direction from
     * host.mPageTurnPrevious instead of loading a given resource.
     */
    public static final int DEFAULT_ANIMATION_ID = -1;

    public EBookFragmentControllerPageTurnAnimator(EBookFragment host, int selfManagingAnimationDelayInms,
                                                   int animationDurationInms,
                                                   Runnable onAnimationStartCallback,
                                                   Runnable onAnimationEndCallback,
                                                   Runnable onWhenThereIsNoAnimation) {
        this.host = host;
        this.selfManagingAnimationDelayInms = selfManagingAnimationDelayInms;
        // For example, a delay of 200 gives true, while 0 or -5 gives false and turns off the
        // automatic start.
        this.selfManagedAnimation = this.selfManagingAnimationDelayInms > 0;
        this.animationDurationInms = animationDurationInms;
        this.onAnimationStartCallback = onAnimationStartCallback;
        this.onAnimationEndCallback = onAnimationEndCallback;
        this.onWhenThereIsNoAnimation = onWhenThereIsNoAnimation;
    }

    /**
     * Returns null when the view has not been laid out (zero width or height), which callers treat
     * as having no screenshot.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is drawn first so that transparent parts of the view show it in the
            // capture; without a background those pixels stay transparent.
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) bgDrawable.draw(canvas);
            else canvas.drawColor(Color.TRANSPARENT);
            view.draw(canvas);
        }
        return bitmap;
    }

    /**
     * A negative wait becomes 3000 ms; the timer is cancelled, cleanup is queued, and execute runs
     * on the main thread once the wait has passed.
     */
    public synchronized void stopEmergencyTimer(int waitBeforeRemoveInMs, Timer timer, Runnable execute) {
        if (waitBeforeRemoveInMs < 0)
            waitBeforeRemoveInMs = 3000;

        if (timer != null) timer.cancel();
        // Cleanup itself moves to the UI thread through runOnUiThread, so calling it from the
        // Timer's background thread is fine.
        removeAnimationBitmapIfExists();
        // Runs the callback on the main thread after the given delay.
        new Handler(Looper.getMainLooper()).postDelayed(execute, waitBeforeRemoveInMs);
    }

    public synchronized void startEmergencyTimer(Runnable executeAfterTimeout) {
        // Each call cancels any previous Timer, creates a new one and replaces the field; the task
        // fires once after emergencyTimerTimeoutInMs.
        if (emergencyTimer != null) emergencyTimer.cancel();
        // Kept in a local so the task cancels its own Timer even if a later call has already
        // replaced emergencyTimer.
        final Timer timer = new Timer();
        emergencyTimer = timer;
        // we schedule a timer as a "emergency" just in case something goes wrong with the
        // animation
        emergencyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread and waits 10 ms before posting the
                // callback to the main thread.
                stopEmergencyTimer(10, timer, executeAfterTimeout);
            }
        }, emergencyTimerTimeoutInMs);
    }

    /**
     * A null activity discards the capture, and the builder only ever receives a non-null bitmap,
     * but runAfterScreenShotIsSet still runs when there is no screenshot.
     */
    private void buildScreenShotBitmapFromView(View view, ScreenShotViewBuilder builder, Runnable runAfterScreenShotIsSet) {
        mScreenShotAnimationBitmap = getBitmapFromView(view);
        if (host.getActivity() == null)
            mScreenShotAnimationBitmap = null;
        // buildScreenShotView runs first, and the ImageView it returns is the one that the layout
        // builder attaches.
        if (mScreenShotAnimationBitmap != null)
            builder.buildLayoutForScreenShotView(mScreenShotAnimationBitmap,
                builder.buildScreenShotView(mScreenShotAnimationBitmap));
        if (runAfterScreenShotIsSet != null)
            runAfterScreenShotIsSet.run();
    }

    /**
     * This method first checks if the view has been laid out. If not, it retries after a short
     * delay until the view has a width or the attempts run out, then builds the screenshot.
     */
    private void buildScreenShotBitmapWhenViewIsReady(
        View viewWhichScreenShotBitmapWillBeUsed,
        boolean startAnimationOnClickOnMScreenShotAnimationView,
        Runnable runAfterScreenShotIsSet,
        Runnable runWhenMScreenShotAnimationViewIsClicked) {
        // we remove the previous screen shot img to avoid seeing it again when there
        // is a delay to apply the new one quickly.
        if (host.mScreenShotAnimationView != null)
            host.mScreenShotAnimationView.setImageBitmap(null);

        // The handler uses the main looper, so every retry reads the view on the UI thread.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        // Mutable counter shared across reposts of the same anonymous runnable.
        AtomicInteger attempts = new AtomicInteger(0);
        // up to 300 retries, 600 ms apart

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With a null view the runnable neither builds nor reposts, so none of the
                // callbacks ever run.
                if (viewWhichScreenShotBitmapWillBeUsed != null) {
                    // Only width is tested. If the view never gets a width, the build still runs
                    // after 300 retries spaced 600 ms apart (about 180 s), and getBitmapFromView
                    // then returns null, so only the after-set callback runs.
                    if (viewWhichScreenShotBitmapWillBeUsed.getWidth() > 0 ||
                        attempts.intValue() == 300) {
                        // view is laid out (or attempts are exhausted), so we stop the handler
                        // and build the screenshot.
                        mHandler.removeCallbacks(this);
                        buildScreenShotBitmapFromView(viewWhichScreenShotBitmapWillBeUsed, new ScreenShotViewBuilder() {
                            @Override
                            public ImageView buildScreenShotView(Bitmap bitmap) {
                                // Each build creates a new ImageView and replaces the host's
                                // field; the id 9999 is what removeAnimationBitmapIfExists looks
                                // up in flDimLayout.
                                host.mScreenShotAnimationView = new ImageView(host.getActivity());
                                host.mScreenShotAnimationView.setId(9999);
                                host.mScreenShotAnimationView.setOnTouchListener(null);
                                // The click either starts the animation or dismisses the image, as
                                // chosen by startAnimationOnClickOnMScreenShotAnimationView.
                                host.mScreenShotAnimationView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mScreenShotAnimationViewOnClickListenerAction(
                                            startAnimationOnClickOnMScreenShotAnimationView,
                                            runWhenMScreenShotAnimationViewIsClicked
                                        );
                                    }
                                });
                                host.mScreenShotAnimationView.setImageBitmap(bitmap);
                                return host.mScreenShotAnimationView;
                            }

                            @Override
                            public FrameLayout.LayoutParams buildLayoutForScreenShotView(Bitmap bitmap, ImageView screenShotView) {
                                FrameLayout.LayoutParams layout = null;
                                // Without the controls or the web view the image is neither
                                // attached nor kept, and the null result is ignored by the caller.
                                if (host.llDocumentControls != null && host.mWebView != null) {
                                    layout = new FrameLayout.LayoutParams(
                                        bitmap.getWidth(), bitmap.getHeight(),
                                        Gravity.NO_GRAVITY
                                    );
                                    // The top margin puts the image below the document controls
                                    // with a 4 dp gap.
                                    layout.setMargins(
                                        0, host.llDocumentControls.getHeight() + (int) BookshelfApp.convertDPToPixels(4),
                                        (int) BookshelfApp.convertDPToPixels(host.mWebView.getWidth()),
                                        (int) BookshelfApp.convertDPToPixels(host.mWebView.getHeight())
                                    );
                                    // The image is attached only when the dim layout exists.
                                    if (host.flDimLayout != null)
                                        host.flDimLayout.addView(screenShotView, layout);
                                } else {
                                    // we remove the previous screen shot img to avoid seeing it again when there
                                    // is a delay to apply the new one quickly.
                                    screenShotView.setImageBitmap(null);
                                }
                                return layout;
                            }
                        }, runAfterScreenShotIsSet);
                    } else { // view is not laid out yet, and we did not reach the limit
                        // of attempts, try again in a small amount of time
                        attempts.set(attempts.intValue() + 1);
                        // The counter has just been incremented, so the 300-attempt limit is
                        // reached after 300 reposts.
                        mHandler.postDelayed(this, 600);
                    }
                }
            }
        });
    }

    /**
     * Values of zero or less are ignored and the previous timeout is kept; the method returns this
     * for chaining.
     */
    public EBookFragmentControllerPageTurnAnimator setEmergencyTimerTimeoutInMs(int emergencyTimerTimeoutInMs) {
        if (emergencyTimerTimeoutInMs > 0)
            this.emergencyTimerTimeoutInMs = emergencyTimerTimeoutInMs;
        return this;
    }

    /**
     * Unlike the synchronous variant, this waits for layout and wires a click listener. The
     * emergency timer starts before the guards, so even when it returns early,
     * onAnimationEndCallback still runs after the timeout unless an animation end or a dismissing
     * click cancels it first.
     */
    public void createAndShowEBookContainerScreenshot2(
        DBDocument dbDocument,
        int emergencyTimerTimeoutInMs,
        int customAnimationResourceId,
        boolean startAnimationAutomatically,
        boolean startAnimationOnClickOnScreenShotView,
        Runnable runAfterScreenShotBitmapWasBuiltAndSetToCoverTheScreen,
        Runnable runAfterScreenShotIsSet
    ) {
        // Stored in the field too, so a click that starts the animation uses the same resource.
        this.customAnimationResourceId = customAnimationResourceId;
        setEmergencyTimerTimeoutInMs(
            emergencyTimerTimeoutInMs
        ).startEmergencyTimer(onAnimationEndCallback);

        if (dbDocument == null || mScreenShotAnimationBitmap != null)  return;

        // The caller's runAfterScreenShotIsSet goes into the click-callback slot, so it runs only
        // when the image is clicked while startAnimationOnClickOnScreenShotView is false; the
        // anonymous runnable is what runs right after the build.
        buildScreenShotBitmapWhenViewIsReady(
            host.ebookContainer,
            startAnimationOnClickOnScreenShotView,
            new Runnable() {
                @Override
                public void run() {
                    if (runAfterScreenShotBitmapWasBuiltAndSetToCoverTheScreen != null)
                        runAfterScreenShotBitmapWasBuiltAndSetToCoverTheScreen.run();
                    // Automatic start needs both a positive delay and the flag; with a delay of 0
                    // only a click or an external call animates.
                    if (selfManagedAnimation && startAnimationAutomatically) {
                        new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    animateEBookContainerScreenshot(customAnimationResourceId);
                                }
                            },
                            selfManagingAnimationDelayInms
                        );
                    }
                }
            },
            runAfterScreenShotIsSet
        );
    }


    /**
     * Synchronous variant: it captures at once, with no retry, no emergency timer and no click
     * listener, and returns silently if the container is not laid out yet.
     */
    public void createAndShowEBookContainerScreenshot(DBDocument dbDocument) {
        if (dbDocument == null || mScreenShotAnimationBitmap != null || host == null){
            return;
        }
        mScreenShotAnimationBitmap = getBitmapFromView(host.ebookContainer);
        if (mScreenShotAnimationBitmap == null) return;
        // Same id 9999 as the deferred path, so the same cleanup finds this view.
        host.mScreenShotAnimationView = new ImageView(host.getActivity());
        host.mScreenShotAnimationView.setId(9999);
        host.mScreenShotAnimationView.setImageBitmap(mScreenShotAnimationBitmap);

        // The layout has exactly the same width and height as the screenshot
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            mScreenShotAnimationBitmap.getWidth(), mScreenShotAnimationBitmap.getHeight(), Gravity.NO_GRAVITY);

        // The top margin places the screenshot below the document controls
        layout.setMargins(0, host.llDocumentControls.getHeight() + (int)BookshelfApp.convertDPToPixels(4),
            (int)BookshelfApp.convertDPToPixels(host.mWebView.getWidth()), (int)BookshelfApp.convertDPToPixels(host.mWebView.getHeight()));

        // The view is added directly, without the null checks the deferred builder makes.
        host.flDimLayout.addView(host.mScreenShotAnimationView, layout);
        // The self-managed start always uses the default slide, whatever customAnimationResourceId
        // holds.
        if (selfManagedAnimation) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                // uses the default page turn animation
	                animateEBookContainerScreenshot(DEFAULT_ANIMATION_ID);
	            }
            }, selfManagingAnimationDelayInms);
        }
    }

    /**
     * Please, keep in mind that removeAnimationBitmapIfExists() must always run at the end of all
     * execution nodes (success, stop called by timer, failure, etc.)
     */
    public final void animateEBookContainerScreenshot(int customAnimationResourceId) {
        // Returns without cleanup once the activity is gone; cleanup would return early in that
        // case anyway.
        if (host == null || host.getActivity() == null) {
            return;
        }
        // With no screenshot, leftovers are cleared and the no-animation callback runs; if it
        // throws, the error is logged and cleanup is queued again.
        if (mScreenShotAnimationBitmap == null) {
            this.removeAnimationBitmapIfExists();
            if (onWhenThereIsNoAnimation == null) return;
            try { this.onWhenThereIsNoAnimation.run(); }
            catch (Exception e) {
                e.printStackTrace();
                this.removeAnimationBitmapIfExists();
            }
            return;
        }

        Animation animation = null;

        if (host != null && host.getActivity() != null) {
            // Default choice: mPageTurnPrevious true slides out to the right, false slides out to
            // the left; every branch overrides the resource's own duration.
            if (customAnimationResourceId == DEFAULT_ANIMATION_ID) {
                if (host.mPageTurnPrevious) {
                    animation = AnimationUtils.loadAnimation(host.getActivity(), R.anim.page_turn_to_previous_slide_out_right);
                    animation.setDuration(this.animationDurationInms);
                } else {
                    animation = AnimationUtils.loadAnimation(host.getActivity(), R.anim.page_turn_to_next_slide_out_left);
                    animation.setDuration(this.animationDurationInms);
                }
            } else {
                animation =
                    AnimationUtils.loadAnimation(
                        host.getActivity(),
                        customAnimationResourceId
                    );
                animation.setDuration(this.animationDurationInms);
            }
        }

        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // If the start callback throws, the screenshot is cleared and the exception is
                    // only logged.
                    if (onAnimationStartCallback == null) return;
                    try {
                        onAnimationStartCallback.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                        removeAnimationBitmapIfExists();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Cancelling here stops the emergency timeout from running the end callback a
                    // second time.
                    if (emergencyTimer != null) emergencyTimer.cancel();
                    if (onAnimationEndCallback != null) {
                        try {
                            onAnimationEndCallback.run();
                        } catch (Exception e ) {
                            e.printStackTrace();
                            removeAnimationBitmapIfExists();
                            // The alert is shown only when the end callback throws.
                            showFailedAnimationAlertDialog();
                        }
                    }
                    // Runs on every end; when the catch already queued cleanup, this second pass
                    // finds nothing left to remove.
                    removeAnimationBitmapIfExists();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Only animate when the screenshot view still holds a bitmap.
            if (host.mScreenShotAnimationView != null) {
                // The animation starts only when the view's drawable holds a bitmap; if it does
                // not start, only the emergency timer will run the end callback.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) host.mScreenShotAnimationView.getDrawable();
                if (bitmapDrawable.getBitmap() != null) {
                    host.mScreenShotAnimationView.startAnimation(animation);
                }
            }
        }
    }

    /**
     * All view work runs on the UI thread. The host is checked again inside because the activity
     * can detach between posting and running. The view found by id is removed, the bitmap is
     * recycled and reset to null (which allows creation again), and the click listener is
     * detached; any exception is logged.
     */
    private void removeAnimationBitmapIfExists() {
        if (host == null || host.getActivity() == null) return;
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (host == null || host.getActivity() == null) return;
                    View animationView = host.flDimLayout.findViewById(9999);
                    if (animationView != null) {
                        host.flDimLayout.removeView(animationView);
                    }
                    if (mScreenShotAnimationBitmap != null) {
                        // Recycled only after its view has been removed from the layout.
                        mScreenShotAnimationBitmap.recycle();
                        mScreenShotAnimationBitmap = null;
                    }
                    if (host.mScreenShotAnimationView != null) {
                        host.mScreenShotAnimationView.setOnClickListener(null);
                        host.mScreenShotAnimationView.setImageBitmap(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a dialog with one button that only cancels it.
     */
    private void showFailedAnimationAlertDialog() {
        new Handler(host.getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(host.getActivity());
                // set title
                alertDialogBuilder.setTitle("Deseret Bookshelf");
                // set dialog message
                alertDialogBuilder.setMessage(R.string.animation_failed_message).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * With startAnimationOnClick true, the animation starts after the self-managing delay using
     * the stored resource id. Otherwise the image is dismissed without animating: the timer is
     * cancelled, the click callback runs, then the end callback, and finally cleanup.
     */
    private void mScreenShotAnimationViewOnClickListenerAction(boolean startAnimationOnClick, Runnable runWhenMScreenShotAnimationViewIsClicked) {
        if (startAnimationOnClick) {
            new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        animateEBookContainerScreenshot(customAnimationResourceId);
                    }
                },
                selfManagingAnimationDelayInms
            );
        } else {
            if (emergencyTimer != null) emergencyTimer.cancel();
            if (runWhenMScreenShotAnimationViewIsClicked != null) {
                runWhenMScreenShotAnimationViewIsClicked.run();
            }
            if (onAnimationEndCallback != null) {
                onAnimationEndCallback.run();
            }
            removeAnimationBitmapIfExists();
        }

    }

    /**
     * buildScreenShotView is called first and its result is passed to
     * buildLayoutForScreenShotView, which attaches it; the returned layout params are not used by
     * buildScreenShotBitmapFromView.
     */
    public interface ScreenShotViewBuilder {
        ImageView buildScreenShotView(Bitmap bitmap);
        FrameLayout.LayoutParams buildLayoutForScreenShotView(Bitmap bitmap, ImageView screenshotImageView);
    }

}
