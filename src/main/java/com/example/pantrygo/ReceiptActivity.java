/*
 * Shows the receipt for a finished sale from the figures and cart items passed in its launch
 * intent, then optionally prints it on a paired Bluetooth printer through ReceiptPrinter. A tap
 * goes through the permission check, then printer selection if none is saved, then building and
 * sending the receipt bytes; a long press opens the printer picker directly. Store details arrive
 * asynchronously and overwrite the header fields that printing also reads. Every path, whether
 * printed, failed, denied or skipped, ends in goToSaleComplete, which replaces this screen.
 */
package com.example.pantrygo;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReceiptActivity extends AppCompatActivity {

    /**
     * Extra keys a caller fills before starting this screen; each amount is read as a double that
     * defaults to 0 when absent, and EXTRA_ITEMS must hold a serializable List of CartItem because
     * populateLineItems iterates it with no null check.
     */
    public static final String EXTRA_RECEIPT_NUMBER  = "extra_receipt_number";
    public static final String EXTRA_SUBTOTAL        = "extra_subtotal";
    public static final String EXTRA_DISCOUNT        = "extra_discount";
    public static final String EXTRA_TOTAL           = "extra_total";
    public static final String EXTRA_PAYMENT_METHOD  = "extra_payment_method";
    public static final String EXTRA_AMOUNT_RECEIVED = "extra_amount_received";
    public static final String EXTRA_CHANGE          = "extra_change";
    public static final String EXTRA_ITEMS           = "extra_items";

    private double subtotal;
    private double discount;
    private double total;
    private double amountReceived;
    private double change;
    private String paymentMethod;
    private List<CartItem> items;

    private String receiptNumber;

    /**
     * Header values that buildReceipt prints; until loadStoreDetails succeeds only the store name
     * is printed, since buildReceipt skips empty address, phone and cashier lines.
     */
    private String storeName    = "PantryGo";
    private String storeAddress = "";
    private String storePhone   = "";
    private String cashierLine  = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        receiptNumber  = getIntent().getStringExtra(EXTRA_RECEIPT_NUMBER);
        subtotal       = getIntent().getDoubleExtra(EXTRA_SUBTOTAL, 0);
        discount       = getIntent().getDoubleExtra(EXTRA_DISCOUNT, 0);
        total          = getIntent().getDoubleExtra(EXTRA_TOTAL, 0);
        paymentMethod  = getIntent().getStringExtra(EXTRA_PAYMENT_METHOD);
        amountReceived = getIntent().getDoubleExtra(EXTRA_AMOUNT_RECEIVED, 0);
        change         = getIntent().getDoubleExtra(EXTRA_CHANGE, 0);
        // Unchecked cast: the list is used as whatever serializable object the caller put under
        // EXTRA_ITEMS.
        items          = (List<CartItem>) getIntent().getSerializableExtra(EXTRA_ITEMS);

        ((TextView) findViewById(R.id.tvReceiptBadge)).setText(receiptNumber);
        ((TextView) findViewById(R.id.tvReceiptSubtotal)).setText(String.format(Locale.US, "₱%.2f", subtotal));
        ((TextView) findViewById(R.id.tvReceiptDiscount)).setText(String.format(Locale.US, "₱%.2f", discount));
        ((TextView) findViewById(R.id.tvReceiptTotal)).setText(String.format(Locale.US, "₱%.2f", total));
        ((TextView) findViewById(R.id.tvReceiptPaymentLabel)).setText("Payment (" + paymentMethod + ")");
        ((TextView) findViewById(R.id.tvReceiptAmountReceived)).setText(String.format(Locale.US, "₱%.2f", amountReceived));
        ((TextView) findViewById(R.id.tvReceiptChange)).setText(String.format(Locale.US, "₱%.2f", change));
        ((TextView) findViewById(R.id.tvReceiptFooter)).setText(receiptNumber + " · Powered by PantryGo");

        // The timestamp is the moment this screen opens, not when the sale was recorded;
        // printThenContinue reads it back from this view so the paper and the screen show the same
        // time.
        String dateTime = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date());
        ((TextView) findViewById(R.id.tvReceiptDateTime)).setText(dateTime);

        populateLineItems();
        loadStoreDetails();

        // A tap prints to the saved printer, asking for one first if none is saved, while a long
        // press always opens the picker so a different printer can be chosen.
        findViewById(R.id.btnPrintReceipt).setOnClickListener(v -> startPrint());
        findViewById(R.id.btnPrintReceipt).setOnLongClickListener(v -> {
            showPrinterPicker();
            return true;
        });
    }

    /**
     * Created as a field initializer so it is registered before the activity starts, as the
     * Activity Result API requires; a grant continues to printing, a denial leaves for the
     * sale-complete screen without printing.
     */
    private final ActivityResultLauncher<String> bluetoothPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        if (granted) printThenContinue();
                        else {
                            Toast.makeText(this, "Bluetooth permission was denied - receipt not printed",
                                    Toast.LENGTH_LONG).show();
                            goToSaleComplete();
                        }
                    });

    private void startPrint() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (VERSION_CODES.S); on older
        // versions the check is skipped and printing proceeds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        printThenContinue();
    }

    private void printThenContinue() {
        // A saved printer name marks that a printer was chosen; without one the picker opens, and
        // picking a device there calls back into this method.
        if (ReceiptPrinter.selectedName(this) == null) {
            showPrinterPicker();
            return;
        }
        String dateTime = ((TextView) findViewById(R.id.tvReceiptDateTime)).getText().toString();
        byte[] data = ReceiptPrinter.buildReceipt(this, storeName, storeAddress, storePhone, cashierLine,
                receiptNumber, dateTime, items, subtotal, discount, total,
                paymentMethod, amountReceived, change);
        // ReceiptPrinter.print invokes its callback from a background thread, so both branches
        // switch to the UI thread before showing a toast or starting an activity; a failure is
        // only reported, never retried, and also ends on the sale-complete screen.
        ReceiptPrinter.print(this, data, new ReceiptPrinter.Callback() {
            @Override public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(ReceiptActivity.this, "Receipt printed", Toast.LENGTH_SHORT).show();
                    goToSaleComplete();
                });
            }
            @Override public void onFailure(String reason) {
                runOnUiThread(() -> {
                    Toast.makeText(ReceiptActivity.this, reason, Toast.LENGTH_LONG).show();
                    goToSaleComplete();
                });
            }
        });
    }

    private void showPrinterPicker() {
        List<BluetoothDevice> devices = ReceiptPrinter.pairedDevices();
        // With nothing paired there is no printer to choose, so the sale completes unprinted.
        if (devices.isEmpty()) {
            Toast.makeText(this, "No paired devices - pair your printer in Bluetooth settings first",
                    Toast.LENGTH_LONG).show();
            goToSaleComplete();
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            String name = devices.get(i).getName();
            // A device that reports no name is listed by its hardware address instead.
            names[i] = name != null ? name : devices.get(i).getAddress();
        }
        // Not cancelable, so the dialog closes only through a printer choice, which saves the
        // device and prints, or through Skip, which continues without printing.
        new AlertDialog.Builder(this)
                .setTitle("Choose receipt printer")
                .setItems(names, (dialog, which) -> {
                    ReceiptPrinter.saveSelected(this, devices.get(which));
                    printThenContinue();
                })
                .setNegativeButton("Skip", (dialog, which) -> goToSaleComplete())
                .setCancelable(false)
                .show();
    }

    /**
     * Exit for every outcome; only the total is passed on, and finish removes the receipt so Back
     * does not return to it.
     */
    private void goToSaleComplete() {
        Intent intent = new Intent(this, SaleCompleteActivity.class);
        intent.putExtra(SaleCompleteActivity.EXTRA_TOTAL, total);
        startActivity(intent);
        finish();
    }

    /**
     * Inflates one row per cart item into the container; with unitPrice 12.50 and quantity 3 the
     * detail reads "₱12.50 × 3" and the line total comes from item.lineTotal().
     */
    private void populateLineItems() {
        LinearLayout container = findViewById(R.id.receiptLineItemsContainer);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (CartItem item : items) {
            View row = inflater.inflate(R.layout.item_receipt_line, container, false);
            ((TextView) row.findViewById(R.id.tvReceiptLineName)).setText(item.name);
            ((TextView) row.findViewById(R.id.tvReceiptLineDetail)).setText(
                    String.format(Locale.US, "₱%.2f × %d", item.unitPrice, item.quantity));
            ((TextView) row.findViewById(R.id.tvReceiptLineTotal)).setText(
                    String.format(Locale.US, "₱%.2f", item.lineTotal()));
            container.addView(row);
        }
    }

    /**
     * Requests the profile asynchronously and, on success, updates both the header views and the
     * fields buildReceipt reads; for example an empty phone gives no "Tel:" line, and a null role
     * prints "Cashier: <name> (Owner/Admin)". On failure the defaults stay.
     */
    private void loadStoreDetails() {
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override public void onSuccess(UserProfile profile) {
                storeName    = profile.storeName != null ? profile.storeName : "My Grocery Store";
                storeAddress = profile.address != null ? profile.address : "";
                storePhone   = profile.phone != null && !profile.phone.isEmpty() ? "Tel: " + profile.phone : "";
                String staffRole = profile.role != null ? profile.role : "Owner/Admin";
                cashierLine = "Cashier: " + profile.displayName() + " (" + staffRole + ")";
                ((TextView) findViewById(R.id.tvReceiptStoreName)).setText(storeName);
                ((TextView) findViewById(R.id.tvReceiptAddress)).setText(storeAddress);
                ((TextView) findViewById(R.id.tvReceiptPhone)).setText(storePhone);
                ((TextView) findViewById(R.id.tvReceiptCashier)).setText(cashierLine);
            }
            @Override public void onFailure(String message) {
            }
        });
    }
}
