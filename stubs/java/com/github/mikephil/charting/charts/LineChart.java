/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, not by Maven
 * Central). Only the members the app calls; charts draw their data sets as plain lines/bars, without axes.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected List<? extends DataSet<?>> dataSets() { return data.getDataSets(); }

    @Override
    protected void draw(Canvas canvas, List<? extends Entry> entries, float sx, float sy) {
        paint.setStrokeWidth(3);
        for (int i = 1; i < entries.size(); i++) {
            Entry a = entries.get(i - 1), b = entries.get(i);
            canvas.drawLine(a.getX() * sx, getHeight() - a.getY() * sy, b.getX() * sx, getHeight() - b.getY() * sy, paint);
        }
    }
}
