/*
 * Immutable record of a past sale holding its receipt number, total, payment method and creation
 * time kept as a string.
 */
package com.example.pantrygo;

public class RecentTransaction {
    public final String receiptNumber;
    public final double total;
    public final String paymentMethod;
    public final String createdAt;

    public RecentTransaction(String receiptNumber, double total, String paymentMethod, String createdAt) {
        this.receiptNumber = receiptNumber;
        this.total         = total;
        this.paymentMethod = paymentMethod;
        this.createdAt     = createdAt;
    }
}
