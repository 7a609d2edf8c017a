/*
 * Shows stock that needs attention in one RecyclerView, switching between three lists held in
 * fields. onCreate wires the tabs and selects the first tab, which draws whatever lists are held
 * at that moment (empty at first). onResume then calls loadItems, whose callback replaces all
 * three lists and redraws the current tab. selectTab records currentTab, restyles the three tab
 * labels and calls showCurrentTab, which installs a new adapter and toggles the empty-state text.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full list of the stock that needs attention, in three tabs over one list: Expired, Expiring
 * soon and Low stock. The lists are the ones the Dashboard's alert pop-up shows
 * (DashboardActivity.loadInventoryAlerts). The "tab" extra ("expired" or "expiring") picks the
 * tab shown first; without it the Expired tab opens.
 */
public class InventoryMonitoringActivity extends AppCompatActivity {

    /**
     * Keys are compared with equals. Only "expiring" is accepted from the intent extra, so the Low
     * stock tab opens only by tapping it.
     */
    private static final String TAB_EXPIRED = "expired";
    private static final String TAB_EXPIRING = "expiring";
    private static final String TAB_LOW_STOCK = "low_stock";

    /**
     * These start as empty lists so that the first showCurrentTab, run in onCreate before any load
     * answers, shows the empty state rather than failing on null.
     */
    private List<MonitoringItem> expiredItems = new ArrayList<>();
    private List<MonitoringItem> expiringItems = new ArrayList<>();
    private List<MonitoringItem> lowStockItems = new ArrayList<>();

    private TextView tabExpired;
    private TextView tabExpiring;
    private TextView tabLowStocks;
    private RecyclerView rvMonitoring;
    private TextView tvEmptyState;
    /**
     * Read by showCurrentTab when loaded data arrives, so a reload redraws whichever tab the user
     * is on instead of jumping back to Expired.
     */
    private String currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_monitoring);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        tabExpired = findViewById(R.id.tabExpired);
        tabExpiring = findViewById(R.id.tabExpiring);
        tabLowStocks = findViewById(R.id.tabLowStocks);
        rvMonitoring = findViewById(R.id.rvMonitoring);
        tvEmptyState = findViewById(R.id.tvEmptyState);
        rvMonitoring.setLayoutManager(new LinearLayoutManager(this));

        tabExpired.setOnClickListener(v -> selectTab(TAB_EXPIRED));
        tabExpiring.setOnClickListener(v -> selectTab(TAB_EXPIRING));
        tabLowStocks.setOnClickListener(v -> selectTab(TAB_LOW_STOCK));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));

        // Any other value, including null or "low_stock", falls through to the Expired tab. For
        // example, "expiring" opens Expiring soon, while "low_stock" opens Expired.
        String requested = getIntent().getStringExtra("tab");
        selectTab(TAB_EXPIRING.equals(requested) ? TAB_EXPIRING : TAB_EXPIRED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so stock moved or sold elsewhere shows up.
        loadItems();
    }

    private void goTo(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        // CLEAR_TOP with SINGLE_TOP reuses an instance of the target that is already in the back
        // stack and drops the screens above it, rather than stacking a new copy.
        // overridePendingTransition(0, 0) removes the animation, so the switch looks like a tab
        // change.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void selectTab(String tab) {
        currentTab = tab;
        highlightTab(tabExpired, TAB_EXPIRED.equals(tab));
        highlightTab(tabExpiring, TAB_EXPIRING.equals(tab));
        highlightTab(tabLowStocks, TAB_LOW_STOCK.equals(tab));
        showCurrentTab();
    }

    private void highlightTab(TextView tab, boolean selected) {
        // Resource 0 removes the background from unselected tabs. The colours are opaque ARGB
        // values: black when selected, grey otherwise.
        tab.setBackgroundResource(selected ? R.drawable.bg_tab_active : 0);
        tab.setTextColor(selected ? 0xFF000000 : 0xFF555555);
        tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void showCurrentTab() {
        List<MonitoringItem> items;
        String emptyText;
        // Any currentTab value that is neither expiring nor low_stock uses the Expired branch,
        // matching the fallback in onCreate.
        if (TAB_EXPIRING.equals(currentTab)) {
            items = expiringItems;
            emptyText = "Nothing expires in the next " + DashboardActivity.EXPIRING_SOON_WINDOW_DAYS + " days";
        } else if (TAB_LOW_STOCK.equals(currentTab)) {
            items = lowStockItems;
            emptyText = "No products are running low";
        } else {
            items = expiredItems;
            emptyText = "No expired products";
        }
        // A new adapter is built on each call, so the rows always come from the list object
        // currently held. Passing false gives full-size rows.
        rvMonitoring.setAdapter(new MonitoringAdapter(items, false));
        rvMonitoring.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        tvEmptyState.setText(emptyText);
        tvEmptyState.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * DashboardActivity's alert loading fills the lists: days are counted against the server's
     * date when it answers, else the device's. On a failed load the lists keep what they showed.
     */
    private void loadItems() {
        DashboardActivity.loadInventoryAlerts((products, expired, expiring, lowStock) -> {
            // The callback swaps in the list references it is given and redraws only the selected
            // tab; the other two tabs use the new lists when they are selected.
            expiredItems = expired;
            expiringItems = expiring;
            lowStockItems = lowStock;
            showCurrentTab();
        });
    }
}
