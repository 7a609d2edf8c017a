package com.example.pantrygo;

/**
 * One labelled point of a revenue chart, e.g. an hour, a day or a month.
 */
public class TrendPoint {
    public final String label;
    public final double value;

    public TrendPoint(String label, double value) {
        this.label = label;
        this.value = value;
    }
}
