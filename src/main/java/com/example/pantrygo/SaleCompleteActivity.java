/*
 * Confirms a finished sale, showing the total passed by the receipt screen and emptying the shared
 * cart as soon as it is created. Every button leaves through goTo, which brings the target screen
 * to the top of the back stack without animation and closes this one, so the confirmation is never
 * returned to.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class SaleCompleteActivity extends AppCompatActivity {

    public static final String EXTRA_TOTAL = "extra_total";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_complete);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.btnBack);

        // Shows ₱0.00 when the caller passed no total.
        double total = getIntent().getDoubleExtra(EXTRA_TOTAL, 0);
        ((TextView) findViewById(R.id.tvSaleCompleteTotal))
                .setText(String.format(Locale.US, "₱%.2f", total));

        // Runs on every creation of this screen, so the cart is empty whichever way the user
        // leaves.
        Cart.clear();

        findViewById(R.id.btnBack).setOnClickListener(v -> goTo(DashboardActivity.class));

        findViewById(R.id.btnNewTransaction).setOnClickListener(v -> goTo(CartActivity.class));

        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        // The Scan tab opens the dashboard, the same target as Home.
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));
    }

    /**
     * CLEAR_TOP removes screens above an existing instance of the target and SINGLE_TOP reuses
     * that instance instead of making a new one; finish then drops this screen.
     */
    private void goTo(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
