/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which these machines cannot download:
 * only the classes and members PantryGo calls, written from those callers.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class AxisBase extends ComponentBase {

    private IndexAxisValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private float granularity;
    private float axisMinimum;

    public void setValueFormatter(IndexAxisValueFormatter formatter) { valueFormatter = formatter; }
    public IndexAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void setAxisMinimum(float minimum) { axisMinimum = minimum; }
}
