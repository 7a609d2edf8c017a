/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which these machines cannot download:
 * only the classes and members PantryGo calls, written from those callers.
 */
package com.github.mikephil.charting.components;

/** A part of a chart that can be switched off: an axis, the description, the legend. */
public class ComponentBase {

    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }

    /** In sp. */
    public void setTextSize(float size) { textSize = size; }
    public float getTextSize() { return textSize; }
}
