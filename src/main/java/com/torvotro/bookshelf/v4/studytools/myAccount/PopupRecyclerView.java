/*
 * Caps a RecyclerView's height at 70% of the display height. Each constructor computes an AT_MOST
 * measure spec once from the display metrics. Every measure pass then uses that spec in place of
 * the height spec the parent supplies, so the list wraps its content up to that limit.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Recycler view whose height is capped at a percentage of the screen height.
 */
public class PopupRecyclerView extends RecyclerView {

    public static final double SCALE_FACTOR = .7;
    private int height;

    public PopupRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMembers();
    }

    public PopupRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMembers();
    }

    public PopupRecyclerView(Context context) {
        super(context);
        initMembers();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, height);
    }

    private void initMembers() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);
        // For a 2000 px tall display this gives AT_MOST 1400; the int cast truncates, so 1999 px
        // gives 1399.
        height = MeasureSpec.makeMeasureSpec((int)(metrics.heightPixels * SCALE_FACTOR), MeasureSpec.AT_MOST);
    }

}
