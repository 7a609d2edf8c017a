package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Full list of the stock that needs attention, in three tabs over one list: Expired, Expiring
 * soon and Low stock. The lists follow the same rules as the Dashboard's alert pop-up
 * (DashboardActivity.loadProductsForAlerts). The "tab" extra ("expired" or "expiring") picks the
 * tab shown first; without it the Expired tab opens.
 */
public class InventoryMonitoringActivity extends AppCompatActivity {

    private static final String TAB_EXPIRED = "expired";
    private static final String TAB_EXPIRING = "expiring";
    private static final String TAB_LOW_STOCK = "low_stock";

    // Same windows as DashboardActivity: 0 to 30 days away is expiring soon, and a product is low
    // when at most half of its stocked quantity (rounded) is left.
    private static final int EXPIRING_SOON_WINDOW_DAYS = 30;
    private static final float LOW_STOCK_FRACTION = 0.5f;

    private final SimpleDateFormat displayFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

    private final List<MonitoringItem> expiredItems = new ArrayList<>();
    private final List<MonitoringItem> expiringItems = new ArrayList<>();
    private final List<MonitoringItem> lowStockItems = new ArrayList<>();

    private TextView tabExpired;
    private TextView tabExpiring;
    private TextView tabLowStocks;
    private RecyclerView rvMonitoring;
    private TextView tvEmptyState;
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
        tab.setBackgroundResource(selected ? R.drawable.bg_tab_active : 0);
        tab.setTextColor(selected ? 0xFF000000 : 0xFF555555);
        tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void showCurrentTab() {
        List<MonitoringItem> items;
        String emptyText;
        if (TAB_EXPIRING.equals(currentTab)) {
            items = expiringItems;
            emptyText = "Nothing expires in the next " + EXPIRING_SOON_WINDOW_DAYS + " days";
        } else if (TAB_LOW_STOCK.equals(currentTab)) {
            items = lowStockItems;
            emptyText = "No products are running low";
        } else {
            items = expiredItems;
            emptyText = "No expired products";
        }
        rvMonitoring.setAdapter(new MonitoringAdapter(items, false));
        rvMonitoring.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        tvEmptyState.setText(emptyText);
        tvEmptyState.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Counts days against the server's date when it answers, else the device's. */
    private void loadItems() {
        PantryGoApiClient.getServerDate(new PantryGoApiClient.StringCallback() {
            @Override
            public void onSuccess(String result) {
                Date today = parseIso(result);
                loadProducts(today != null ? today : new Date());
            }

            @Override
            public void onFailure(String errorMessage) {
                loadProducts(new Date());
            }
        });
    }

    private void loadProducts(Date todayRaw) {
        PantryGoApiClient.listProducts(null, null, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> products) {
                Date today = startOfDay(todayRaw);
                expiredItems.clear();
                expiringItems.clear();
                lowStockItems.clear();

                for (ProductEntity p : products) {
                    Integer daysLeft = daysUntil(p.expiryDate, today);
                    if (daysLeft != null) {
                        String subtitle = displayFormat.format(parseIso(p.expiryDate)) + "  |  " + p.location;
                        if (daysLeft < 0) {
                            expiredItems.add(new MonitoringItem(p.name, subtitle,
                                    Math.abs(daysLeft) + "d ago", "#E53935", daysLeft));
                        } else if (daysLeft <= EXPIRING_SOON_WINDOW_DAYS) {
                            String color = daysLeft <= 2 ? "#E53935" : (daysLeft <= 4 ? "#FB8C00" : "#43A047");
                            expiringItems.add(new MonitoringItem(p.name, subtitle,
                                    daysLeft + "d left", color, daysLeft));
                        }
                    }

                    int threshold = Math.round(p.stockedQuantity * LOW_STOCK_FRACTION);
                    if (p.stockedQuantity > 0 && p.quantity <= threshold) {
                        String subtitle = "Qty: " + p.quantity + "  |  " + p.location;
                        lowStockItems.add(new MonitoringItem(p.name, subtitle,
                                p.quantity + " left",
                                p.quantity == 0 ? "#E53935" : "#FB8C00", p.quantity));
                    }
                }
                showCurrentTab();
            }

            @Override
            public void onFailure(String errorMessage) {
                // The lists keep what they showed; an empty screen still shows its empty state.
            }
        });
    }

    private Date parseIso(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate);
        } catch (ParseException ignored) {
            return null;
        }
    }

    private Date startOfDay(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Whole days from today to the expiry date, negative once passed; null when unparseable. */
    private Integer daysUntil(String isoExpiryDate, Date today) {
        Date expiry = parseIso(isoExpiryDate);
        if (expiry == null) return null;
        long diffMillis = startOfDay(expiry).getTime() - today.getTime();
        return (int) (diffMillis / (1000L * 60 * 60 * 24));
    }
}
