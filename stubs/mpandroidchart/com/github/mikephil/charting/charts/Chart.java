/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which these machines cannot download:
 * only the classes and members PantryGo calls, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/** Keeps the data and settings it is given and draws them plainly, scaled to the view. */
public abstract class Chart<T extends ChartData<?>> extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public ComponentBase getDescription() { return description; }
    public ComponentBase getLegend() { return legend; }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() { return data; }

    /** Removes the data, leaving an empty chart. */
    public void clear() {
        data = null;
        invalidate();
    }

    /**
     * Both only invalidate, so the chart redraws at once. MPAndroidChart instead animates the
     * entries in over durationMillis.
     */
    public void animateX(int durationMillis) { invalidate(); }
    public void animateY(int durationMillis) { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With null data this stub leaves the view blank, while MPAndroidChart draws its no-data
        // text there.
        if (data == null || data.getEntryCount() == 0) return;
        float top = max();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, xAxis.getTextSize(),
                getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        float labelRoom = labelRoom(textSize);
        float plotHeight = getHeight() - getPaddingTop() - getPaddingBottom() - labelRoom;
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) slots();
        for (DataSet<?> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = getPaddingLeft() + slot * (e.getX() + 0.5f);
                float y = getPaddingTop() + plotHeight * (1 - (top > 0 ? e.getY() / top : 0));
                paint.setColor(set.getColor(i));
                drawEntry(canvas, set, i, x, y, slot, getPaddingTop() + plotHeight);
            }
        }
        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            // Each label is turned by the axis's angle about its own centre, in the room below the plot.
            float centreY = getHeight() - getPaddingBottom() - labelRoom / 2;
            for (int i = 0; i < slots(); i++) {
                float centreX = getPaddingLeft() + slot * (i + 0.5f);
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), centreX, centreY);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(i),
                        centreX, centreY - (paint.ascent() + paint.descent()) / 2, paint);
                canvas.restore();
            }
        }
    }

    /** Height below the plot for the x labels: the tallest label once turned, and a margin. */
    private float labelRoom(float textSize) {
        float room = textSize;
        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            double angle = Math.toRadians(xAxis.getLabelRotationAngle());
            for (int i = 0; i < slots(); i++) {
                float width = paint.measureText(xAxis.getValueFormatter().getFormattedValue(i));
                room = Math.max(room, (float) (Math.abs(width * Math.sin(angle)) + Math.abs(textSize * Math.cos(angle))));
            }
        }
        return room + textSize / 2;
    }

    /** Draws entry i of the set, centred at x, its value at y, the axis at baseline. */
    protected abstract void drawEntry(Canvas canvas, DataSet<?> set, int i, float x, float y, float slot, float baseline);

    private int slots() {
        float last = 0;
        for (DataSet<?> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) last = Math.max(last, set.getEntryForIndex(i).getX());
        }
        return (int) last + 1;
    }

    private float max() {
        float max = 0;
        for (DataSet<?> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) max = Math.max(max, set.getEntryForIndex(i).getY());
        }
        return max;
    }
}
