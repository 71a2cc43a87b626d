/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, not by Maven
 * Central). Only the members the app calls; charts draw their data sets as plain lines/bars, without axes.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected IAxisValueFormatter valueFormatter;
    protected final List<LimitLine> limitLines = new ArrayList<>();

    public void setDrawGridLines(boolean enabled) { }
    public void setGranularity(float granularity) { }
    public void setLabelCount(int count) { }
    public void setAxisMaximum(float max) { }
    public void setAxisMinimum(float min) { }
    public void setValueFormatter(IAxisValueFormatter f) { this.valueFormatter = f; }
    public void addLimitLine(LimitLine l) { limitLines.add(l); }
}
