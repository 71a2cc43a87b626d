/*
 * Draws progress as a pie. setProgress clamps and stores the value and asks for a redraw. onDraw
 * then paints a translucent white disc with a translucent blue wedge on top, sized to the largest
 * square that fits the padded area.
 */
package com.torvotro.bookshelf.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small pie that shows a download progress from 0 to 100: a filled sector over a light disc.
 */
public class ProgressPieView extends View {

    public static final int MAX_PROGRESS = 100;

    private int progress;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressPieView(Context context) {
        this(context, null);
    }

    public ProgressPieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(Color.argb(160, 255, 255, 255));
        progressPaint.setColor(Color.argb(220, 33, 150, 243));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Values out of range are clamped: 150 gives 100 and -5 gives 0.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The disc uses the shorter side of the padded area; with no room, nothing is drawn.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // Centres the square: width 120, height 80 and no padding give size 80, left 20, top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left, top, left + size, top + size);
        canvas.drawOval(bounds, backgroundPaint);
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; progress 25 gives a 90-degree
        // quarter wedge, and useCenter true closes it to the centre.
        canvas.drawArc(bounds, -90, 360f * progress / MAX_PROGRESS, true, progressPaint);
    }
}
