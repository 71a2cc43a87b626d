/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, not by Maven
 * Central). Only the members the app calls; charts draw their data sets as plain lines/bars, without axes.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData(List<ILineDataSet> sets) {
        for (ILineDataSet s : sets) dataSets.add((LineDataSet) s);
    }

    public List<LineDataSet> getDataSets() { return dataSets; }
}
