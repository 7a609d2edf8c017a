/*
 * Holds the cart as one static list, shared by every caller for the life of the process.
 * addOrIncrement keeps one line per barcode. getItems hands out the list itself, so an adapter
 * built on it sees every change once it is notified.
 */
package com.example.pantrygo;

import java.util.ArrayList;
import java.util.List;

/**
 * Single in-memory shopping cart that exists for the lifetime of the app process only.
 */
public class Cart {

    private static final List<CartItem> items = new ArrayList<>();

    /**
     * A matching barcode only adds to that line's quantity and keeps its first name and price.
     * Stored barcodes must be non-null, because equals is called on them.
     */
    public static void addOrIncrement(String barcode, String name, double unitPrice, int quantity) {
        for (CartItem item : items) {
            if (item.barcode.equals(barcode)) {
                item.quantity += quantity;
                return;
            }
        }
        items.add(new CartItem(barcode, name, unitPrice, quantity));
    }

    public static List<CartItem> getItems() {
        return items;
    }

    public static void removeItem(String barcode) {
        // Walking backwards keeps remove(i) from shifting an unvisited element into the slot just
        // checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).barcode.equals(barcode)) {
                items.remove(i);
            }
        }
    }

    public static void setQuantity(String barcode, int quantity) {
        // A value below 1 is ignored, so the minus button stops at 1; dropping a line goes through
        // removeItem.
        if (quantity < 1) {
            return;
        }
        for (CartItem item : items) {
            if (item.barcode.equals(barcode)) {
                item.quantity = quantity;
                return;
            }
        }
    }

    public static double getTotal() {
        double total = 0;
        for (CartItem item : items) {
            total += item.lineTotal();
        }
        return total;
    }

    public static int getItemCount() {
        return items.size();
    }

    public static void clear() {
        items.clear();
    }
}
