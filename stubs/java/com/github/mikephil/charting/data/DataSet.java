/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, not by Maven
 * Central). Only the members the app calls; charts draw their data sets as plain lines/bars, without axes.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private int color = 0xFF888888;

    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<T> getEntries() { return entries; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public void setColors(int... colors) { if (colors.length > 0) color = colors[0]; }
    public void setDrawValues(boolean enabled) { }
    public void setHighlightEnabled(boolean enabled) { }
    public void setValueFormatter(IValueFormatter f) { }
}
