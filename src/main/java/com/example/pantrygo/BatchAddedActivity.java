/*
 * Confirms a batch was added and shows its number, then routes the user onward. Scan to Add More
 * returns RESULT_SCAN_MORE to the caller. The header link and the bottom navigation items start
 * other screens with flags that reuse an instance already in the back stack.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Confirmation screen shown after a batch has been added.
 *
 * {@link #RESULT_SCAN_MORE} tells the caller to open the barcode scanner again.
 * The other buttons navigate away without that result.
 */
public class BatchAddedActivity extends AppCompatActivity {

    public static final String EXTRA_BATCH_NUMBER = "extra_batch_number";
    /**
     * RESULT_FIRST_USER is the first result code free for app use, so this cannot be mistaken for
     * RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_SCAN_MORE = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_added);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.tvBackHome);

        String batchNumber = getIntent().getStringExtra(EXTRA_BATCH_NUMBER);
        // Without the extra, the layout's default text is left in place.
        if (batchNumber != null) {
            TextView tvBatchNumber = findViewById(R.id.tvBatchNumber);
            tvBatchNumber.setText("Batch #: " + batchNumber);
        }

        findViewById(R.id.tvBackHome).setOnClickListener(v -> goHome());
        findViewById(R.id.navHome).setOnClickListener(v -> goHome());
        // The Scan tab goes to the dashboard, the same as Home.
        findViewById(R.id.navScan).setOnClickListener(v -> goHome());

        findViewById(R.id.navInventory).setOnClickListener(v -> {
            Intent i = new Intent(this, InventoryActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing instance forward and drops screens
            // above it instead of stacking a new copy. overridePendingTransition(0, 0) makes the
            // switch instant.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        });

        findViewById(R.id.btnScanToAddMore).setOnClickListener(v -> {
            setResult(RESULT_SCAN_MORE);
            finish();
        });

        // Unlike Home and Inventory, the Cart and Profile tabs do not call finish on this screen.
        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent i = new Intent(this, CartActivity.class);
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
    }

    /**
     * Finishing here keeps Back on the dashboard from returning to this confirmation.
     */
    private void goHome() {
        Intent i = new Intent(this, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }
}
