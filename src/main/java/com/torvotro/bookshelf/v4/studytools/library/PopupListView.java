/*
 * A ListView whose height is capped at 70% of the default display's height. A long list scrolls
 * within that bound, while a short list keeps its natural height.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ListView;

public class PopupListView extends ListView {

    public static final double SCALE_FACTOR = 0.7;
    private DisplayMetrics metrics = new DisplayMetrics();

    public PopupListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PopupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Re-reads the display metrics into the reused field on every measure pass, so rotation or
        // a display change is picked up.
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // AT_MOST lets the list be shorter than the cap; on a display 2000 pixels high, the limit
        // is 1400 pixels. The width spec is passed through unchanged.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) ((metrics.heightPixels) * SCALE_FACTOR), MeasureSpec.AT_MOST));
    }
}
