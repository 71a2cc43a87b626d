/*
 * Covers a reader view with a dimmed snapshot of itself plus an indeterminate progress bar while
 * content changes, then takes it away. createAndShowScreenshotMaskFromView renders a FrameLayout
 * to a bitmap, darkens it and adds an image view and a progress layout to a container. It can also
 * schedule removeScreenshotMaskIfExists, which finds those children by fixed IDs, recycles the
 * bitmap and runs callbacks. The setWaiting methods only choose a display time, some from document
 * size through static tier fields that persist between calls, and post an event on the default
 * EventBus. The bitmap, image view and progress layout fields are shared by creation and removal
 * and hold only the most recent mask.
 */
package com.belvinix.bookshelf.v4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torvotro.bookshelf.events.v4.EvtCreateAndShowScreenshot;
import com.torvotro.bookshelf.events.v4.EvtRemoveWaitingScreenshot;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * singleton
 */
public final class WaitingScreenshotBuilder {
    /**
     * Created lazily on the first getInstance call and then reused for every later call.
     */
    private static WaitingScreenshotBuilder instance = null;

    /**
     * Set by each create call and cleared of its bitmap and click listener on removal; the view
     * itself is found again by ID when it is removed.
     */
    private ImageView screenShotImageView;
    /**
     * The darkened snapshot; it is recycled and set to null on removal, so nothing may draw it
     * afterwards.
     */
    private Bitmap screenShotMaskBitmap;
    /**
     * Hidden first on removal, so the bar disappears even if removing views later throws.
     */
    private RelativeLayout screenshotProgressBarLayout;
    /**
     * Runs after every removal in addition to the per-call callback, and stays set until replaced
     * through its setter.
     */
    private Runnable runAfterScreenshotIsGoneAdditional;

    private static final int MATCH_PARENT_SIZE = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Creation tags the views with these IDs and removal looks them up by them, so the two values
     * must stay paired and differ from other children of the container.
     */
    private static int SCREENSHOT_VIEW_ID = 8888;
    private static int PROGRESS_BAR_LAYOUT_ID = 8887;

    private static final int SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS_MAX = 1500;
    public static final int SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_OPENED_DOCUMENTS_IN_MS_MAX = 1500;
    private static final int SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS_MAX = 2000;
    private static final int SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS_MAX = 1000;
    private static final int SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS_MAX = 1000;

    /**
     * Current tier values, starting equal to the maximum constants; decideScreenShotPresenceTime
     * and the internal-link method overwrite them, and the new values last for later calls.
     */
    private static int SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS = 1500;
    private static int SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS = 2000;
    private static int SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS = 1000;
    private static int SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS = 1000;

    public static enum ScreenshotProgressBarType {
        PROGRESS_BAR_CYRCLE, PROGRESS_BAR_LINE
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private WaitingScreenshotBuilder() {
        if (instance == null) {
            instance = this;
        }
    }

    public static WaitingScreenshotBuilder getInstance() {

        if (instance == null) {
            instance = new WaitingScreenshotBuilder();
        }

        return instance;
    }

    /**
     * Posts its work to the main looper, so it may be called from any thread and the views change
     * only later on the UI thread. A null container returns at once, and in that case neither
     * callback runs.
     */
    public void removeScreenshotMaskIfExists(final Activity activity, final ViewGroup screenshotContainerView, final Runnable runAfterScreenshotIsGone) {

        if (screenshotContainerView == null) {
            return;
        }

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (screenshotProgressBarLayout != null) {
                    screenshotProgressBarLayout.setVisibility(View.GONE);
                }

                // Each removal step checks for null, so calling this when no mask is shown only
                // runs the callbacks.
                try {
                    View screenshotViewWhichWillBeRemoved = screenshotContainerView.findViewById(SCREENSHOT_VIEW_ID);
                    View progressViewWhichWillBeRemoved = screenshotContainerView.findViewById(PROGRESS_BAR_LAYOUT_ID);

                    if (screenshotViewWhichWillBeRemoved != null) {
                        screenshotContainerView.removeView(screenshotViewWhichWillBeRemoved);
                    }
                    if (progressViewWhichWillBeRemoved != null) {
                        screenshotContainerView.removeView(progressViewWhichWillBeRemoved);
                    }
                    if (screenShotMaskBitmap != null) {
                        screenShotMaskBitmap.recycle(); // recycle so they are not holding memory
                        screenShotMaskBitmap = null;
                    }
                    // Detaching the listener and bitmap lets the view stop referencing the
                    // recycled bitmap even if something else still holds the view.
                    if (screenShotImageView != null) {
                        screenShotImageView.setOnClickListener(null);
                        screenShotImageView.setImageBitmap(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {

                    // runAfter mask not null, run this too
                    if (runAfterScreenshotIsGone != null) {
                        runAfterScreenshotIsGone.run();
                    }
                    // runAfterAdditional not null, run this also
                    if (runAfterScreenshotIsGoneAdditional != null) {
                        runAfterScreenshotIsGoneAdditional.run();
                    }
                }
            }
        });
    }

    /**
     * Needs the source view to be laid out, because getBitmapFromView returns null at zero width
     * or height and this method then returns without adding anything. When
     * removeShreenshotFromParentAfterSomeTime is false, the mask stays until
     * removeScreenshotMaskIfExists is called.
     */
    public void createAndShowScreenshotMaskFromView(final Activity activity, final FrameLayout viewFromWhichCreateMask,
                                                    final FrameLayout screenshotContainerView, ScreenshotProgressBarType screenshotProgressBarType,
                                                    final Runnable runAfterScreenshotIsGone, boolean removeShreenshotFromParentAfterSomeTime,
                                                    final int millisToRemoveMaskAfter) {

        if (viewFromWhichCreateMask == null) {
            return;
        }

        Bitmap bitmap = getBitmapFromView(viewFromWhichCreateMask);
        // darkenBitMap dims the same bitmap in place and returns it, so bitmap and the field are
        // one object.
        screenShotMaskBitmap = darkenBitMap(bitmap);

        if (screenShotMaskBitmap == null) {
            return;
        }
        screenShotImageView = new ImageView(activity);
        screenShotImageView.setId(SCREENSHOT_VIEW_ID);

        screenShotImageView.setImageBitmap(screenShotMaskBitmap);
        // The image view is sized to the bitmap in pixels, which matches the source view's
        // measured size.
        FrameLayout.LayoutParams screenshotLayoutParams = new FrameLayout.LayoutParams(screenShotMaskBitmap.getWidth(), screenShotMaskBitmap.getHeight(),
                Gravity.NO_GRAVITY);

        // fix shot position
        screenshotLayoutParams.setMargins(0, 0, (int) BookshelfApp.convertDPToPixels(viewFromWhichCreateMask.getWidth()),
                (int) BookshelfApp.convertDPToPixels(viewFromWhichCreateMask.getHeight()));

        // create progress bar
        ProgressBar progressBarForScreenshot = null;
        RelativeLayout.LayoutParams progressBarLayoutParams = null;

        // The bar sits inside its own RelativeLayout, so one view with a known ID can be hidden or
        // removed whatever bar type is chosen.
        screenshotProgressBarLayout = new RelativeLayout(activity);
        screenshotProgressBarLayout.setId(PROGRESS_BAR_LAYOUT_ID);

        if (screenshotProgressBarType == ScreenshotProgressBarType.PROGRESS_BAR_LINE) {

            progressBarForScreenshot = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);

            // Line style: full width, 40 px tall, pinned to the bottom of the layout.
            progressBarLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT_SIZE, 40);
            progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressBarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            progressBarForScreenshot.setIndeterminate(true);

            progressBarForScreenshot.setVisibility(View.VISIBLE);

        } else if (screenshotProgressBarType == ScreenshotProgressBarType.PROGRESS_BAR_CYRCLE) {

            progressBarForScreenshot = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            // With red 75, green 150 and blue 160 this gives the string "#4b96a0", which
            // Color.parseColor turns into an opaque color int.
            String progressIndicatorColorInHex = colorDecToHex(75, 150, 160);
            int color = Color.parseColor(progressIndicatorColorInHex);
            // MULTIPLY tints the spinner drawable toward that color.
            progressBarForScreenshot.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
            // Circle style: a fixed 200 by 200 px spinner centered in the layout.
            progressBarLayoutParams = new RelativeLayout.LayoutParams(200, 200);
            progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBarForScreenshot.setIndeterminate(true);

            progressBarForScreenshot.setVisibility(View.VISIBLE);
        }

        screenshotProgressBarLayout.setAlpha(1f);
        screenshotProgressBarLayout.addView(progressBarForScreenshot, progressBarLayoutParams);

        // The image is added before the progress layout, so in the FrameLayout the bar draws on
        // top of the snapshot.
        screenshotContainerView.addView(screenShotImageView, screenshotLayoutParams);
        screenshotContainerView.addView(screenshotProgressBarLayout);

        screenshotProgressBarLayout.setVisibility(View.VISIBLE);

        // set timer to remove screenshot
        if (removeShreenshotFromParentAfterSomeTime) {
            // The Timer callback runs on a background thread, so view work is handed to the main
            // looper below.
            final Timer screenShotRemoveTimer = new Timer();
            screenShotRemoveTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Cancelling ends the timer's thread after this single run.
                    screenShotRemoveTimer.cancel();

                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    // The extra 800 ms delay means the mask is removed about
                    // millisToRemoveMaskAfter plus 800 ms after creation; with 1000 that is
                    // roughly 1.8 s.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeScreenshotMaskIfExists(activity, screenshotContainerView, runAfterScreenshotIsGone);
                        }
                    }, 800);
                }
            }, millisToRemoveMaskAfter);
        }
    }

    /**
     * Returns null when the view has no size yet. Otherwise it returns a new ARGB_8888 bitmap of
     * the view's pixel size, at 4 bytes per pixel, so 1080 by 1920 takes about 8.3 MB.
     */
    private Bitmap getBitmapFromView(View view) {

        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is drawn first and the view over it, matching on-screen order.
            Drawable background = view.getBackground();
            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }
            view.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Changes the given bitmap itself rather than making a copy, so the bitmap must be mutable, as
     * ones from Bitmap.createBitmap with a size are.
     */
    private Bitmap darkenBitMap(Bitmap bm) {
        // nothing to darken when the view has not been laid out yet
        if (bm == null) {
            return null;
        }
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        // Multiplies each color channel by 0xEF/0xFF and adds nothing, so full white 255 becomes
        // 239 and every channel drops by about 6 percent.
        ColorFilter filter = new LightingColorFilter(0xFFEFEFEF, 0x00000000);
        paint.setColorFilter(filter);
        // Draws the bitmap onto a canvas backed by that same bitmap, so the filtered pixels
        // replace the originals.
        canvas.drawBitmap(bm, new Matrix(), paint);
        return bm;
    }

    /**
     * Builds a "#rrggbb" string from three channel values. Values from 0 to 255 give exactly two
     * digits each; larger values give longer strings that no longer form that pattern.
     */
    public static String colorDecToHex(int red, int green, int blue) {

        // Convert to Hex
        String hexR = Integer.toHexString(red);
        String hexG = Integer.toHexString(green);
        String hexB = Integer.toHexString(blue);

        String hexValue = "#";

        // Pads one-digit results, so 5 becomes "05" and the string keeps two characters per
        // channel.
        hexValue = (hexR.length() == 1) ? hexValue + "0" + hexR : hexValue + hexR;
        hexValue = (hexG.length() == 1) ? hexValue + "0" + hexG : hexValue + hexG;
        hexValue = (hexB.length() == 1) ? hexValue + "0" + hexB : hexValue + hexB;

        return hexValue;
    }

    /**
     * Sets the static tier times from a document size in bytes. Each branch returns after its own
     * assignments, so fields a branch does not set keep values from earlier calls. For example,
     * 120000 changes only the chapter time (500) and the history time (1000).
     */
    public static void decideScreenShotPresenceTime(long documentSize) {

        Timber.d("dbbookshelf - %s", "file size is:..." + documentSize);

        // A size of zero restores the starting values for three of the times; the chapter time
        // keeps its current value.
        if (documentSize == 0) {
            resetPresenceTimesToMax();
            return;
        }

        // Negative sizes also land here, since they are below 50000.
        if (documentSize < 50000) { // < 50K
            SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS = 1000;
            SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS = 1500;
            SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS = 300;
            SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS = 1000;

            return;
        }
        // Library and annotation times are left as earlier calls set them.
        if (documentSize < 200000) { // < 200K
            SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS = 500;
            SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS = 1000;

            return;
        }
        if (documentSize < 1000000) { // < 1 Meg
            SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS = 1500;
            SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS = 2000;
            SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS = 1000;
            SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS = 4000;

            return;
        }
        // >= 1 meg
        SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS = 3000;
        // Sizes of 1000000 and above double the library time to 3000 and raise the history time to
        // 4000.
        SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS = 2000;
        SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS = 1000;
        SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS = 4000;
    }

    /**
     * Copies the maximum constants back into the library, annotation and history fields.
     */
    private static void resetPresenceTimesToMax() {
        SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS = SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS_MAX;
        SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS = SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS_MAX;
        SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS = SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS_MAX;
    }

    /**
     * The size is applied first, so the event carries the history time just chosen.
     */
    public void setWaitingScreenShotForMovingInHistoryConsideringDocSize(long documentSize) {

        decideScreenShotPresenceTime(documentSize);

        EvtCreateAndShowScreenshot evtCreateAndShowScreenshot = new EvtCreateAndShowScreenshot(true, SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS, ScreenshotProgressBarType.PROGRESS_BAR_LINE, null);
        de.greenrobot.event.EventBus.getDefault().post(evtCreateAndShowScreenshot);
    }

    /**
     * Uses the library time left by the last size-based call, or 1500 if none has changed it.
     */
    public void setWaitingScreenShotWhenOpeningBookFromLibraryOrInfoPage() {

        EvtCreateAndShowScreenshot evtCreateAndShowScreenshot = new EvtCreateAndShowScreenshot(true, SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOKS_OPENS_FROM_LIBRARY_IN_MS, ScreenshotProgressBarType.PROGRESS_BAR_LINE, null);
        de.greenrobot.event.EventBus.getDefault().post(evtCreateAndShowScreenshot);
    }

    /**
     * Uses the annotation time left by the last size-based call, or 2000 if none has changed it.
     */
    public void setWaitingScreenShotWhenOpeningBookFromAnnotation() {

        EvtCreateAndShowScreenshot evtCreateAndShowScreenshot = new EvtCreateAndShowScreenshot(true, SCREEN_SHOT_PRESENCE_TIME_WHEN_BOOK_OPENS_FROM_ANNOTATIONS_IN_MS, ScreenshotProgressBarType.PROGRESS_BAR_LINE, null);
        de.greenrobot.event.EventBus.getDefault().post(evtCreateAndShowScreenshot);
    }

    public void setWaitingScreenShotWhenMovingToInternalLink() {

        // Fixes the history time at 1000 ms. This stays in force for later history-based calls
        // until decideScreenShotPresenceTime sets it again.
        SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS = 1000;
        EvtCreateAndShowScreenshot evtCreateAndShowScreenshot = new EvtCreateAndShowScreenshot(true, SCREEN_SHOT_PRESENCE_TIME_WHEN_WORKING_WITH_HISTORY_IN_MS, ScreenshotProgressBarType.PROGRESS_BAR_LINE, null);
        de.greenrobot.event.EventBus.getDefault().post(evtCreateAndShowScreenshot);
    }

    /**
     * The chapter time comes from the size tiers and is doubled when presenceTimeMustBeLong is
     * true; a size of 30000 gives 300 ms, or 600 ms when doubled.
     */
    public void setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(long documentSize, boolean presenceTimeMustBeLong) {

        decideScreenShotPresenceTime(documentSize);

        EvtCreateAndShowScreenshot evtCreateAndShowScreenshot = new EvtCreateAndShowScreenshot(true, presenceTimeMustBeLong ? SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS * 2 : SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS, ScreenshotProgressBarType.PROGRESS_BAR_LINE, null);
        de.greenrobot.event.EventBus.getDefault().post(evtCreateAndShowScreenshot);
    }

    public void setWaitingScreenShotWhenSwitchingToAnotherDocument(Runnable beforeRunnable, final Runnable afterRunnable) {

        // beforeRunnable runs synchronously on the caller's thread before the event is posted.
        if (beforeRunnable != null) {
            beforeRunnable.run();
        }

        // Uses the fixed 1500 ms constant, not a size-based time, and passes afterRunnable along
        // with the event.
        EvtCreateAndShowScreenshot evtCreateAndShowScreenshot = new EvtCreateAndShowScreenshot(true, SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_OPENED_DOCUMENTS_IN_MS_MAX, ScreenshotProgressBarType.PROGRESS_BAR_LINE, afterRunnable);
        de.greenrobot.event.EventBus.getDefault().post(evtCreateAndShowScreenshot);
    }

    /**
     * Uses the chapter tier time chosen from the given size and passes the runnable along with the
     * event.
     */
    public void setWaitingScreenShotWhenChangingDocumentFromTOCConsideringDocSize(long documentSize, Runnable runnable) {

        decideScreenShotPresenceTime(documentSize);

        EvtCreateAndShowScreenshot evtCreateAndShowScreenshot = new EvtCreateAndShowScreenshot(true, SCREEN_SHOT_PRESENCE_TIME_WHEN_CHANGING_CHAPTERS_IN_MS, ScreenshotProgressBarType.PROGRESS_BAR_LINE, runnable);
        de.greenrobot.event.EventBus.getDefault().post(evtCreateAndShowScreenshot);
    }

    /**
     * A null argument turns the additional callback off.
     */
    public void setRunAfterScreenshotIsGoneAdditional(Runnable runAfterScreenshotIsGoneAdditional) {
        this.runAfterScreenshotIsGoneAdditional = runAfterScreenshotIsGoneAdditional;
    }

    /**
     * Posts a removal event on the default EventBus instead of removing views here.
     */
    public void removeWaitingScreenshot() {
        EvtRemoveWaitingScreenshot removeWaitingScreenshot = new EvtRemoveWaitingScreenshot();
        de.greenrobot.event.EventBus.getDefault().post(removeWaitingScreenshot);
    }
}
