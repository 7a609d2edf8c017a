/*
 * Immutable bundle of a completed sale's figures, the same values ReceiptActivity reads from its
 * extras apart from the item list, with change kept alongside the amount received instead of
 * computed here.
 */
package com.example.pantrygo;

public class SaleResult {
    public final String receiptNumber;
    public final double subtotal;
    public final double discount;
    public final double total;
    public final String paymentMethod;
    public final double amountReceived;
    public final double change;

    public SaleResult(String receiptNumber, double subtotal, double discount, double total,
                      String paymentMethod, double amountReceived, double change) {
        this.receiptNumber   = receiptNumber;
        this.subtotal        = subtotal;
        this.discount        = discount;
        this.total           = total;
        this.paymentMethod   = paymentMethod;
        this.amountReceived  = amountReceived;
        this.change          = change;
    }
}
