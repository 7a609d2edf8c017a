package com.example.pantrygo;

import java.io.Serializable;

/**
 * One cart line. Quantity changes in place through Cart; name and unit price stay as first added.
 */
public class CartItem implements Serializable {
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
