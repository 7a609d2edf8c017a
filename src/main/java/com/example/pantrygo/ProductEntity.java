/*
 * Mutable data holder for one product's catalog details, stock counts, expiry, location and batch,
 * with every field public.
 */
package com.example.pantrygo;

public class ProductEntity {
    public String barcode;
    public String name;
    public String category;
    public String unit;
    /**
     * Prices are kept as strings, not numbers, so any arithmetic on them must parse them first.
     */
    public String sellingPrice;
    public String costPrice;
    public int stockedQuantity;
    public String expiryDate;
    public String location;
    public String batchNumber;
    public int quantity;
    // Units on display (the rest is in the stockroom) and the number of batches it covers.
    public int displayQuantity;
    public int batchCount = 1;

    /**
     * Note the argument order: quantity comes before batchNumber, the reverse of the field order.
     * displayQuantity is not set here and starts at 0, and batchCount keeps its default of 1.
     */
    public ProductEntity(String barcode, String name, String category, String unit, String sellingPrice, String costPrice, int stockedQuantity, String expiryDate, String location, int quantity, String batchNumber) {
        this.barcode = barcode;
        this.name = name;
        this.category = category;
        this.unit = unit;
        this.sellingPrice = sellingPrice;
        this.costPrice = costPrice;
        this.stockedQuantity = stockedQuantity;
        this.expiryDate = expiryDate;
        this.location = location;
        this.quantity = quantity;
        this.batchNumber = batchNumber;
    }
}
