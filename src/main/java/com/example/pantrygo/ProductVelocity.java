/*
 * Immutable record of how many units of one product, identified by barcode with its name and
 * category, were sold.
 */
package com.example.pantrygo;

/**
 * Units sold for a single product.
 */
public class ProductVelocity {
    public final String barcode;
    public final String name;
    public final String category;
    public final int quantitySold;

    public ProductVelocity(String barcode, String name, String category, int quantitySold) {
        this.barcode = barcode;
        this.name = name;
        this.category = category;
        this.quantitySold = quantitySold;
    }
}
