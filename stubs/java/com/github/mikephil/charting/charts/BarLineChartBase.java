/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, not by Maven
 * Central). Only the members the app calls; charts (ViewGroups, as in the library) draw their data
 * sets as plain lines/bars, without axes.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public abstract class BarLineChartBase<T> extends ViewGroup {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected T data;

    public BarLineChartBase(Context context) { super(context); setWillNotDraw(false); }

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); setWillNotDraw(false); }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public void setDescription(Object description) { }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { }
    public void setVisibleXRangeMaximum(float maxXRange) { }
    public void moveViewToX(float xValue) { }
    public void setKeepPositionOnRotation(boolean keep) { }
    public void setScaleXEnabled(boolean enabled) { }
    public void setScaleMinima(float scaleX, float scaleY) { }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    protected abstract List<? extends DataSet<?>> dataSets();

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float maxX = 1, maxY = 1;
        for (DataSet<?> set : dataSets()) {
            for (Entry e : set.getEntries()) {
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float sx = getWidth() / (maxX + 1), sy = getHeight() / maxY;
        for (DataSet<?> set : dataSets()) {
            paint.setColor(set.getColor());
            draw(canvas, set.getEntries(), sx, sy);
        }
    }

    /** Draws one data set; x and y are scaled by sx and sy, y grows upwards from the bottom. */
    protected abstract void draw(Canvas canvas, List<? extends Entry> entries, float sx, float sy);
}
