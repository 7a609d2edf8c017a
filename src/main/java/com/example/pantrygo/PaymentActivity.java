/*
 * Takes cash for the current cart: it shows the total due, updates amount paid and change as the
 * cashier types, and submits the sale through PantryGoApiClient.checkout. The total is read from
 * Cart once in onCreate and used by both the live preview and the check in confirmPayment. On
 * success the cart items and the server's sale figures are passed to ReceiptActivity and this
 * screen closes.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Snapshot of Cart.getTotal() taken in onCreate; it is not re-read if the cart changes while
     * this screen is open.
     */
    private double total;
    private EditText etAmountReceived;
    private TextView tvAmountPaid;
    private TextView tvChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        total = Cart.getTotal();

        TextView tvTotalDue = findViewById(R.id.tvPaymentTotalDue);
        // Locale.US fixes the decimal separator as '.', so a total of 150 shows as ₱150.00
        // whatever the device language.
        tvTotalDue.setText(String.format(Locale.US, "₱%.2f", total));

        etAmountReceived = findViewById(R.id.etAmountReceived);
        tvAmountPaid = findViewById(R.id.tvAmountPaid);
        tvChange = findViewById(R.id.tvChange);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        etAmountReceived.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePaidAndChange();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        findViewById(R.id.btnConfirmPayment).setOnClickListener(v -> confirmPayment((AppCompatButton) v));
    }

    private void updatePaidAndChange() {
        double received = parseAmountOrZero();
        tvAmountPaid.setText(String.format(Locale.US, "₱%.2f", received));
        // Change never goes negative: with a total of 150, typing 100 shows ₱0.00 and typing 200
        // shows ₱50.00.
        double change = Math.max(received - total, 0);
        tvChange.setText(String.format(Locale.US, "₱%.2f", change));
    }

    /**
     * Blank or unparseable input, such as "12.3.4", is read as 0, so the preview shows ₱0.00 and
     * confirmPayment rejects it whenever the total is above zero.
     */
    private double parseAmountOrZero() {
        String raw = etAmountReceived.getText().toString().trim();
        if (raw.isEmpty()) return 0;
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void confirmPayment(AppCompatButton button) {
        double received = parseAmountOrZero();
        // An amount equal to the total is accepted; only a shortfall is rejected, and that happens
        // before any network call.
        if (received < total) {
            Toast.makeText(this, "Amount received is less than the total due", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the checkout request is pending so a second tap cannot submit the same
        // sale twice; only the failure path turns it back on, since success leaves the screen.
        button.setEnabled(false);

        PantryGoApiClient.checkout(Cart.getItems(), "Cash", received, new PantryGoApiClient.CheckoutCallback() {
            @Override
            public void onSuccess(SaleResult sale) {
                // The cart is cleared only after the server confirms the sale, so a failed
                // checkout keeps the items; the receipt gets its own copy of the sold lines.
                Intent intent = new Intent(PaymentActivity.this, ReceiptActivity.class);
                intent.putExtra("extra_items", new ArrayList<>(Cart.getItems()));
                Cart.clear();
                // The receipt figures come from the server's SaleResult, not from the locally
                // parsed amount or computed change.
                intent.putExtra("extra_receipt_number", sale.receiptNumber);
                intent.putExtra("extra_subtotal", sale.subtotal);
                intent.putExtra("extra_discount", sale.discount);
                intent.putExtra("extra_total", sale.total);
                intent.putExtra("extra_payment_method", sale.paymentMethod);
                intent.putExtra("extra_amount_received", sale.amountReceived);
                intent.putExtra("extra_change", sale.change);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String message) {
                button.setEnabled(true);
                Toast.makeText(PaymentActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
