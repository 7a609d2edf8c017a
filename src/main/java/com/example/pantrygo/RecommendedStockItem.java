package com.example.pantrygo;

import java.util.List;

/**
 * A product to stock up on next month; the quantity is display text such as "+12 pcs".
 */
public class RecommendedStockItem {
    private final String productName;
    private final String stockQuantity;

    public RecommendedStockItem(String productName, String stockQuantity) {
        this.productName = productName;
        this.stockQuantity = stockQuantity;
    }

    public String getProductName() {
        return productName;
    }

    public String getStockQuantity() {
        return stockQuantity;
    }

    /** Joins names for a sentence: "Milk", "Milk and Bread", "Milk, Bread and Eggs". */
    public static String joinWithAnd(List<String> names) {
        if (names.size() <= 1) {
            return names.isEmpty() ? "" : names.get(0);
        }
        return String.join(", ", names.subList(0, names.size() - 1))
                + " and " + names.get(names.size() - 1);
    }
}
