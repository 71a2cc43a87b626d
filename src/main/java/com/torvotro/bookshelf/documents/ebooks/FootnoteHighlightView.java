/*
 * Scroll container that lays a short-lived highlight over a footnote. After inflation it looks up
 * a FrameLayout child, whose height setContentSize sets to match the content.
 * createTemporaryHighlightViewForRect adds a tinted view at the given rectangle, waits, fades it
 * out and removes it. Both methods use the looked-up layout, so they work only after inflation and
 * only if the layout has that child.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.belvinix.bookshelf.R;

/**
 * This class is currently used so that a temporary highlight can be
 * created when navigating to a footnote from the link in the Main
 * document.  The highlight fades out after a delay and is part of
 * the ScrollView's content.
 */
public class FootnoteHighlightView extends ScrollView
{
    private FrameLayout mFrameLayout;

    public FootnoteHighlightView(Context context)
    {
        super(context);
    }

    public FootnoteHighlightView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FootnoteHighlightView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false leaves every touch event unconsumed by this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;  // don't consume touch events
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mFrameLayout = (FrameLayout)findViewById(R.id.fnLayout);
    }

    /**
     * Only the height in the layout params changes; the width stays as inflated.
     */
    public void setContentSize(int height)
    {
        ViewGroup.LayoutParams layoutParams = mFrameLayout.getLayoutParams();
        layoutParams.height = height;
        mFrameLayout.setLayoutParams(layoutParams);
    }

    public FrameLayout getFrameLayout()
    {
        return mFrameLayout;
    }

    /**
     * The rectangle is in the layout's own coordinates: left and top become margins and its size
     * becomes the view size, so a rect of (20, 300, 220, 340) gives a 200 by 40 view placed 20 in
     * and 300 down. Every highlight gets the same id.
     */
    public void createTemporaryHighlightViewForRect(Rect highlightRect, final int delayInSeconds)
    {
        final View highlightView = new View(getContext());
        highlightView.setBackgroundColor(0x8041D8BB);
        highlightView.setBackgroundResource(R.drawable.highlight_rounded_corner);
        highlightView.setId(R.id.footer_highlight_view_static_id);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(highlightRect.width(), highlightRect.height(), 0);
        lp.setMargins(highlightRect.left, highlightRect.top, 0, 0);
        mFrameLayout.addView(highlightView, lp);
        final View addedView = highlightView;

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the UI thread; the delay goes from seconds to milliseconds, e.g. 2 becomes
        // 2000.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the view added above and returns if it is already gone.
                final View highlightView = addedView.getParent() == mFrameLayout ? addedView : null;

                if (highlightView == null)
                {
                    return;
                }

                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(highlightView, "alpha", highlightView.getAlpha(), 0f);  // fade out
                fadeOut.setDuration(700);
                fadeOut.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Detaching the view after the fade keeps invisible highlights from piling
                        // up in the layout across footnote jumps.
                        mFrameLayout.removeView(highlightView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                fadeOut.start();
            }
        }, delayInSeconds * 1000);
    }
}
