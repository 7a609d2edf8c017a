/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which these machines cannot download:
 * only the classes and members PantryGo calls, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** Draws the entries as a line joining their values, with a dot on each. */
public class LineChart extends Chart<LineData> {

    private float lastX;
    private float lastY;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawEntry(Canvas canvas, DataSet<?> set, int i, float x, float y, float slot, float baseline) {
        LineDataSet line = (LineDataSet) set;
        float density = getResources().getDisplayMetrics().density;
        if (i > 0) {
            if (line.isDrawFilledEnabled()) {
                int color = paint.getColor();
                paint.setColor(line.getFillColor());
                paint.setAlpha(line.getFillAlpha());
                Path fill = new Path();
                fill.moveTo(lastX, baseline);
                fill.lineTo(lastX, lastY);
                fill.lineTo(x, y);
                fill.lineTo(x, baseline);
                canvas.drawPath(fill, paint);
                paint.setColor(color);
            }
            paint.setStrokeWidth(line.getLineWidth() * density);
            canvas.drawLine(lastX, lastY, x, y, paint);
        }
        // Dots are drawn solid in the circle colour, without the white centre hole that
        // MPAndroidChart's line chart draws by default.
        paint.setColor(line.getCircleColor());
        canvas.drawCircle(x, y, line.getCircleRadius() * density, paint);
        lastX = x;
        lastY = y;
    }
}
