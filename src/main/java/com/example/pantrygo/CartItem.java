package com.example.pantrygo;

/**
 * One cart line. Quantity changes in place through Cart; name and unit price stay as first added.
 */
public class CartItem {
    public final String barcode;
    public final String name;
    public final double unitPrice;
    public int quantity;

    public CartItem(String barcode, String name, double unitPrice, int quantity) {
        this.barcode = barcode;
        this.name = name;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
    }

    public double lineTotal() {
        return unitPrice * quantity;
    }
}
