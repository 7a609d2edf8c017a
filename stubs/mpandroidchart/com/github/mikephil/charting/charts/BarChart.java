/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which these machines cannot download:
 * only the classes and members PantryGo calls, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;

/** Draws each entry as a bar from the axis up to its value. */
public class BarChart extends Chart<BarData> {

    private boolean fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
        invalidate();
    }

    @Override
    protected void drawEntry(Canvas canvas, DataSet<?> set, int i, float x, float y, float slot, float baseline) {
        float half = slot * getData().getBarWidth() / 2;
        canvas.drawRect(x - half, y, x + half, baseline, paint);
    }
}
