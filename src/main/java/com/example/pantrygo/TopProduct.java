package com.example.pantrygo;

/**
 * A best seller of the report period with the units sold and the revenue they brought.
 */
public class TopProduct {
    public final String name;
    public final int quantity;
    public final double revenue;

    public TopProduct(String name, int quantity, double revenue) {
        this.name = name;
        this.quantity = quantity;
        this.revenue = revenue;
    }
}
