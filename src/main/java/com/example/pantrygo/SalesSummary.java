package com.example.pantrygo;

import java.util.List;

/**
 * SalesSummary — aggregated sales data for one selected period (today / week / month).
 * Contains the headline revenue/transaction numbers plus the chart trend and
 * top-selling products.
 */
public class SalesSummary {
    /**
     * Immutable holder for one period's summary; fields are set once in the constructor and never
     * change afterwards.
     */
    public final double revenue;
    public final int transactionCount;
    public final double avgSale;
    /**
     * A negative percentChange is shown in red on the sales screen, zero or positive in green.
     */
    public final double percentChange;
    public final String comparisonLabel;
    /**
     * The list references are stored as passed in, so the trend and product lists are expected to
     * be non-null when the summary is displayed.
     */
    public final List<TrendPoint> trend;
    public final List<TopProduct> topProducts;

    public SalesSummary(double revenue, int transactionCount, double avgSale, double percentChange,
                        String comparisonLabel, List<TrendPoint> trend, List<TopProduct> topProducts) {
        this.revenue = revenue;
        this.transactionCount = transactionCount;
        this.avgSale = avgSale;
        this.percentChange = percentChange;
        this.comparisonLabel = comparisonLabel;
        this.trend = trend;
        this.topProducts = topProducts;
    }
}
