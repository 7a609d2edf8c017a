package com.example.pantrygo;

/**
 * Average revenue of one weekday over the days of history that fell on it.
 */
public class WeekdayPattern {
    public final String label;
    public final double avgRevenue;
    public final int occurrences;
    public final int totalTransactions;

    public WeekdayPattern(String label, double avgRevenue, int occurrences, int totalTransactions) {
        this.label = label;
        this.avgRevenue = avgRevenue;
        this.occurrences = occurrences;
        this.totalTransactions = totalTransactions;
    }
}
