/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, not by Maven
 * Central). Only the members the app calls; charts draw their data sets as plain lines/bars, without axes.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setFitBars(boolean fitBars) { }

    @Override
    protected List<? extends DataSet<?>> dataSets() { return data.getDataSets(); }

    @Override
    protected void draw(Canvas canvas, List<? extends Entry> entries, float sx, float sy) {
        for (Entry e : entries) {
            canvas.drawRect(e.getX() * sx + sx * 0.1f, getHeight() - e.getY() * sy, e.getX() * sx + sx * 0.9f, getHeight(), paint);
        }
    }
}
