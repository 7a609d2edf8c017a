/*
 * Shows the shared Cart and adds products to it by scanning or typing a barcode. A scanner result
 * leads either to the manual dialog or to handleScannedBarcode. That method looks the product up
 * through PantryGoApiClient, adds one unit with Cart.addOrIncrement, and redraws. The adapter
 * wraps Cart's own list, so every change is followed by notifyDataSetChanged and refreshTotals.
 * Stockroom accounts are turned away before the layout is set.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class CartActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private CartItemAdapter adapter;
    private TextView tvTitle;
    private TextView tvSubtotal;
    private TextView tvTotal;
    private TextView tvEmptyState;

    /**
     * A cancel or a missing Intent does nothing. The manual flag is checked before the scanned
     * code because a manual result carries no code.
     */
    private final ActivityResultLauncher<Intent> scannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                if (result.getData().getBooleanExtra(BarcodeScannerActivity.EXTRA_MANUAL_ENTRY, false)) {
                    showManualBarcodeLookupDialog();
                    return;
                }
                String scannedBarcode = result.getData().getStringExtra(BarcodeScannerActivity.EXTRA_SCANNED_CODE);
                if (scannedBarcode != null) {
                    handleScannedBarcode(scannedBarcode);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling finish inside onCreate skips onResume, so refreshUi never runs against the
        // fields left unset by this early return.
        if (PantryGoApiClient.isStockroom()) {
            Toast.makeText(this, "Cart isn't available for your account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_cart);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        tvTitle = findViewById(R.id.tvCartTitle);
        tvSubtotal = findViewById(R.id.tvCartSubtotal);
        tvTotal = findViewById(R.id.tvCartTotal);
        tvEmptyState = findViewById(R.id.tvCartEmptyState);
        recyclerView = findViewById(R.id.rvCartItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // onQuantityChanged redraws the totals and rows. onRemoved goes through refreshUi, which
        // also updates the empty-state text.
        adapter = new CartItemAdapter(Cart.getItems(), new CartItemAdapter.Listener() {
            @Override
            public void onQuantityChanged() {
                refreshTotals();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onRemoved() {
                refreshUi();
            }
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddProduct).setOnClickListener(v ->
                scannerLauncher.launch(new Intent(this, BarcodeScannerActivity.class)));

        findViewById(R.id.btnCheckout).setOnClickListener(v -> {
            // Checkout is blocked while the cart has no lines.
            if (Cart.getItemCount() == 0) {
                Toast.makeText(this, "Add a product first", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(this, PaymentActivity.class));
        });

        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent i = new Intent(this, DashboardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });

        // The Scan tab goes to the dashboard, the same as Home.
        findViewById(R.id.navScan).setOnClickListener(v -> {
            Intent i = new Intent(this, DashboardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.navInventory).setOnClickListener(v -> {
            Intent i = new Intent(this, InventoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent i = new Intent(this, ProfileActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });

        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume shows changes made to Cart while this screen was hidden.
        refreshUi();
    }

    private void showManualBarcodeLookupDialog() {
        EditText input = new EditText(this);
        // Only digits are typed; the text is trimmed and must be non-empty before lookup.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Barcode number");

        new AlertDialog.Builder(this)
                .setTitle("Enter Barcode")
                .setView(input)
                .setPositiveButton("Look Up", (dialog, which) -> {
                    String barcodeText = input.getText().toString().trim();
                    if (barcodeText.isEmpty()) {
                        Toast.makeText(this, "Enter a barcode number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    handleScannedBarcode(barcodeText);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void handleScannedBarcode(String barcodeText) {
        PantryGoApiClient.findProductByBarcode(barcodeText, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity product) {
                // Products with nothing on display are refused, so only displayed stock enters the
                // cart, and each accepted scan adds one unit.
                if (product.displayQuantity <= 0) {
                    Toast.makeText(CartActivity.this,
                            product.name + " is in the Stockroom, not on display yet", Toast.LENGTH_LONG).show();
                    return;
                }
                double unitPrice = parsePriceOrZero(product.sellingPrice);
                Cart.addOrIncrement(product.barcode, product.name, unitPrice, 1);
                refreshUi();
            }

            @Override
            public void onNotFound() {
                Toast.makeText(CartActivity.this,
                        "This item isn't in your inventory yet", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(CartActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Example: "49.50" gives 49.5, while null, "" or "abc" give 0, so such an item is added at no
     * cost.
     */
    private double parsePriceOrZero(String price) {
        if (price == null || price.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void refreshUi() {
        adapter.notifyDataSetChanged();
        refreshTotals();
        tvEmptyState.setVisibility(Cart.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshTotals() {
        // The count is the number of distinct lines, not units; 2 of one item and 3 of another
        // shows "CART (2 items)". Locale.US keeps the decimal point a dot.
        tvTitle.setText(String.format(Locale.US, "CART (%d items)", Cart.getItemCount()));
        String formatted = String.format(Locale.US, "₱%.2f", Cart.getTotal());
        tvSubtotal.setText(formatted);
        // Subtotal and total show the same amount.
        tvTotal.setText(formatted);
    }
}
