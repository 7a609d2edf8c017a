/*
 * Holds one batch row. Every field is final except batchCount, which defaults to 1 and can be set
 * after construction through withBatchCount, chained onto the constructor. InventoryProductAdapter
 * reads these getters to fill a row, and a count above 1 makes it show the batches badge.
 */
package com.example.pantrygo;

/**
 * One product batch as the inventory lists show it. Price, expiry and quantity are display text
 * ("₱ 25.00", "—" for no expiry, "12 pcs"); rawQuantity is the plain count.
 */
public class InventoryProduct {
    private final String name;
    private final String price;
    private final String expiry;
    private final String batchNumber;
    private final String quantity;
    private final int rawQuantity;
    private final String barcode;
    private final String category;
    private final String location;
    private final String unit;
    private final String costPrice;
    /**
     * The default of 1 means a single batch, so the badge stays hidden unless a caller sets a
     * larger count.
     */
    private int batchCount = 1;

    public InventoryProduct(String name, String price, String expiry, String batchNumber, String quantity,
                            int rawQuantity, String barcode, String category, String location, String unit,
                            String costPrice) {
        this.name = name;
        this.price = price;
        this.expiry = expiry;
        this.batchNumber = batchNumber;
        this.quantity = quantity;
        this.rawQuantity = rawQuantity;
        this.barcode = barcode;
        this.category = category;
        this.location = location;
        this.unit = unit;
        this.costPrice = costPrice;
    }

    /** Sets how many batches the product has and returns this product. */
    public InventoryProduct withBatchCount(int batchCount) {
        // This changes the object itself rather than returning a copy, so the chained result is
        // the same instance.
        this.batchCount = batchCount;
        return this;
    }

    public String getName() { return name; }
    public String getPrice() { return price; }
    public String getExpiry() { return expiry; }
    public String getBatchNumber() { return batchNumber; }
    public String getQuantity() { return quantity; }
    /**
     * This plain count lets callers work with quantities without parsing display text such as "12
     * pcs".
     */
    public int getRawQuantity() { return rawQuantity; }
    public String getBarcode() { return barcode; }
    public String getCategory() { return category; }
    public String getLocation() { return location; }
    public String getUnit() { return unit; }
    public String getCostPrice() { return costPrice; }
    public int getBatchCount() { return batchCount; }
}
