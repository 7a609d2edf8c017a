/*
 * Drives the store's home screen. On creation it fills in the store name, the date and the
 * seasonal alert. On every resume it refreshes today's sales, the inventory stat cards and the
 * profile photo through asynchronous PantryGoApiClient callbacks that write straight into views.
 * The central scan button opens a role-filtered action dialog, and the chosen mode is stored in
 * pendingScanMode before BarcodeScannerActivity launches; scannerLauncher reads that mode back to
 * send the result either to the sell path (handleSellScan, which fills the shared Cart) or to the
 * stock-in path (handleUnifiedScan, which prefills a ToInventoryDialog and saves). Add-to-cart
 * mode keeps relaunching the scanner and uses two counters to decide, when scanning ends, whether
 * to open the cart.
 */
package com.example.pantrygo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the hub that every other screen is reached from; most of its state is per-instance,
 * except the static pop-up flag, which lives for the whole process.
 */
public class DashboardActivity extends AppCompatActivity {

    // Static so the alert pop-up only shows once per app process.
    private static boolean inventoryAlertShownThisSession = false;

    /**
     * Found once in onCreate and filled by setupBarChart whenever today's summary arrives;
     * onCreate always runs before onResume, so it is set before loadTodaySummary can use it.
     */
    private BarChart barChart;

    // Scan modes for the selling flows.
    private static final String MODE_QUICK_SALE = "quick_sale";
    private static final String MODE_ADD_TO_CART = "add_to_cart";

    /**
     * A product whose expiry is 0 to 30 whole days away counts as expiring soon; past dates count
     * as expired, and anything further out is not listed at all.
     */
    static final int EXPIRING_SOON_WINDOW_DAYS = 30;
    /**
     * A product is low when its quantity is at most half its stocked quantity after rounding, e.g.
     * stocked 7 gives Math.round(3.5) = 4, so 4 or fewer left triggers it.
     */
    private static final float LOW_STOCK_FRACTION = 0.5f;

    // Scan mode chosen in the scan-action dialog right before opening the
    // scanner, read back when the scanner returns its result.
    private String pendingScanMode = "new";

    // Only meaningful while scanning for the shared cart - how many items this
    // scanning session successfully added. If this is still 0 when the user presses
    // back out of the scanner, nothing was added and we stay on the Dashboard instead
    // of pushing an empty cart screen.
    private int cartScanAddedCount = 0;
    // How many barcode lookups fired in this scanning session that haven't come back
    // yet - lets finishCartScanning() tell the difference between "still fetching the
    // very first item" and "done".
    private int cartLookupsInFlight = 0;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts; every barcode scan result funnels through here. The manual-entry
     * flag is checked before the code, and a missing code in add-to-cart mode ends the batch
     * session.
     */
    private final ActivityResultLauncher<Intent> scannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Evaluated before any branch so that both the OK path and the non-OK path can
                // tell whether a batch cart session is running.
                boolean isAddToCartMode = MODE_ADD_TO_CART.equals(pendingScanMode);
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // The scanner's manual-entry choice comes back as OK with this flag set;
                    // handleManualEntryRequest decides what it means for the current mode.
                    if (result.getData().getBooleanExtra("extra_manual_entry", false)) {
                        handleManualEntryRequest();
                        return;
                    }
                    String barcode = result.getData().getStringExtra("extra_scanned_code");
                    if (barcode == null) {
                        // A null barcode means the scanner finished without a real scan.
                        // In add-to-cart mode that's the signal the batch scanning session
                        // is over - in every other mode there's nothing to act on.
                        if (isAddToCartMode) {
                            finishCartScanning();
                        }
                        return;
                    }
                    // Both sell modes go to the cart path; "new", "existing" and any other mode go
                    // to the stock-in path.
                    if (MODE_QUICK_SALE.equals(pendingScanMode) || isAddToCartMode) {
                        handleSellScan(barcode, pendingScanMode);
                    } else {
                        handleUnifiedScan(barcode);
                    }
                } else if (isAddToCartMode) {
                    // Back (or any non-OK exit) while in add-to-cart mode ends the
                    // batch session - route to the cart if anything was scanned.
                    finishCartScanning();
                }
            });

    // Asked once signed in; the expiry alert job only posts when notifications are allowed.
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    // Date format for expiry dates shown in the inventory alert pop-up.
    private static final SimpleDateFormat alertDisplayFormat =
            new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

    // Set each time the ToInventoryDialog is opened - so the scanner launchers below
    // know which dialog instance to fill in when they return a result.
    private ToInventoryDialog.Handle activeDialogHandle;

    /**
     * Returns from ExpiryScannerActivity; the detected text is written into the open dialog as is,
     * and the toast asks the user to verify it. A cancelled scan, missing text or a missing handle
     * does nothing.
     */
    private final ActivityResultLauncher<Intent> dialogExpiryScannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String detectedDate = result.getData().getStringExtra("extra_expiry_text");
                if (detectedDate != null && activeDialogHandle != null) {
                    activeDialogHandle.setExpiry(detectedDate);
                    Toast.makeText(this,
                            "Detected \"" + detectedDate + "\" - please check it against the package",
                            Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Same pattern for ProductNameScannerActivity: the detected name replaces the dialog's name
     * field only when both the text and the handle exist.
     */
    private final ActivityResultLauncher<Intent> dialogNameScannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String detectedName = result.getData().getStringExtra("extra_name_text");
                if (detectedName != null && activeDialogHandle != null) {
                    activeDialogHandle.setName(detectedName);
                    Toast.makeText(this,
                            "Detected \"" + detectedName + "\" - please check it against the package",
                            Toast.LENGTH_LONG).show();
                }
            });

    // RESULT_SCAN_MORE from BatchAddedActivity means "add another": reopen the scanner.
    private final ActivityResultLauncher<Intent> batchAddedLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Any other result code, including a plain back press, leaves the user on the
                // Dashboard. pendingScanMode still holds the mode of the scan that led to the
                // save, so the scanner reopens in that same mode.
                if (result.getResultCode() == BatchAddedActivity.RESULT_SCAN_MORE) {
                    openScanner(pendingScanMode);
                }
            });

    // Prefix of the stand-in barcode generated for a manually entered new item.
    private static final String MANUAL_BARCODE_PREFIX = "MANUAL";

    // What a manual-entry request actually does, depends on which flow
    // triggered it. Quick Sale / ADD to Cart need an *existing* barcode that's already being
    // sold - opening the add-a-new-item dialog there (which generates a fresh
    // MANUAL### barcode) would be a completely wrong answer, since that barcode
    // is never in the database by definition. Instead, ask for a barcode to
    // look up. The generic "New Item" flow keeps using the
    // MANUAL### fallback (a brand-new product has no real barcode yet to ask for).
    private void handleManualEntryRequest() {
        // For example, manual entry during Quick Sale shows a barcode prompt. Manual entry from
        // New Item opens the dialog with MANUAL followed by the current epoch milliseconds as its
        // barcode, an empty name, a null category (later Uncategorized) and zero existing
        // quantity.
        if (MODE_QUICK_SALE.equals(pendingScanMode) || MODE_ADD_TO_CART.equals(pendingScanMode)) {
            showManualBarcodeLookupDialog();
        } else {
            openToInventoryDialog(MANUAL_BARCODE_PREFIX + System.currentTimeMillis(), "", null, "", "", 0);
        }
    }

    /**
     * Asks for a typed barcode and sends it down the same handleSellScan path as a camera scan,
     * using whatever pendingScanMode holds when the button is pressed.
     */
    private void showManualBarcodeLookupDialog() {
        android.widget.EditText input = new android.widget.EditText(this);
        // Requests a numeric keyboard for the barcode field.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("Barcode number");

        new AlertDialog.Builder(this)
                .setTitle("Enter Barcode")
                .setView(input)
                .setPositiveButton("Look Up", (dialog, which) -> {
                    String barcode = input.getText().toString().trim();
                    // An empty entry only shows a toast; the dialog still closes, because
                    // AlertDialog buttons dismiss on click by default.
                    if (barcode.isEmpty()) {
                        Toast.makeText(this, "Enter a barcode number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // In add-to-cart mode this also reopens the scanner, since handleSellScan
                    // relaunches it before the lookup answers.
                    handleSellScan(barcode, pendingScanMode);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Binds content that is loaded once and every click target. Data that can change while the
     * user is on another screen is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBar(this, R.id.scrollContainer);

        ExpiryAlertJobService.schedule(this);
        if (!ExpiryAlertJobService.canNotify(this)) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        barChart = findViewById(R.id.barChart);
        // The store name, the date and the seasonal alert load once per activity instance, unlike
        // the sales summary and the alerts, which onResume refreshes.
        loadStoreName();
        loadTodayDate();
        loadSeasonalAlert();

        findViewById(R.id.ivBell).setOnClickListener(v ->
                startActivity(new Intent(this, NotificationsActivity.class))
        );

        findViewById(R.id.ivProfile).setOnClickListener(v ->
                startActivity(new Intent(this, ProfileActivity.class))
        );

        // Inventory Monitoring card -> opens the standalone Inventory Monitoring screen directly
        findViewById(R.id.cardInventoryMonitoring).setOnClickListener(v ->
                startActivity(new Intent(this, InventoryMonitoringActivity.class))
        );
        // Status cards on the dashboard card -> open the same monitoring screen, but pre-selected to the matching tab.
        findViewById(R.id.cardExpired).setOnClickListener(v -> {
            // The "tab" extra picks which tab InventoryMonitoringActivity opens on; the plain
            // monitoring card above sends no extra.
            Intent i = new Intent(this, InventoryMonitoringActivity.class);
            i.putExtra("tab", "expired");
            startActivity(i);
        });
        findViewById(R.id.cardExpiringSoon).setOnClickListener(v -> {
            Intent i = new Intent(this, InventoryMonitoringActivity.class);
            i.putExtra("tab", "expiring");
            startActivity(i);
        });

        // Total Products card -> actually browse what's in the inventory
        findViewById(R.id.cardTotalProducts).setOnClickListener(v ->
                startActivity(new Intent(this, InventoryActivity.class))
        );

        // Today's Sale card -> same Sales Reports screen as the main card below
        findViewById(R.id.cardTodaySale).setOnClickListener(v ->
                startActivity(new Intent(this, SalesReportsActivity.class))
        );

        findViewById(R.id.cardSalesReports).setOnClickListener(v ->
                startActivity(new Intent(this, SalesReportsActivity.class))
        );

        // Smart Insights card
        findViewById(R.id.cardSmartInsights).setOnClickListener(v ->
                startActivity(new Intent(this, SmartInsightsActivity.class))
        );

        // "View Full Report →" link in the Quick Sales Report card header ->
        // same Sales Reports screen.
        findViewById(R.id.tvViewFullReport).setOnClickListener(v ->
                startActivity(new Intent(this, SalesReportsActivity.class))
        );

        // Center SCAN button
        findViewById(R.id.navScan).setOnClickListener(v -> showScanActionDialog());

        // "View Predictions" link in the Seasonal Alert card header ->
        // opens the standalone Seasonal Predictions screen.
        findViewById(R.id.tvViewPredictions).setOnClickListener(v ->
                startActivity(new Intent(this, SeasonalPredictionsActivity.class))
        );

        // Bottom navigation
        findViewById(R.id.navInventory).setOnClickListener(v -> {
            // Inventory button opens the Inventory screen directly.
            startActivity(new Intent(this, InventoryActivity.class));
            overridePendingTransition(0, 0); // prevent screen flash
        });

        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent i = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing Dashboard in the task instead
            // of stacking a second one on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.navCart).setOnClickListener(v -> {
            // The same flags bring an existing CartActivity forward and drop anything above it,
            // rather than creating another copy.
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
     * Runs after onCreate and again on each return to this screen, so sales, stock counts and the
     * photo reflect changes made elsewhere, such as a finished sale or saved stock.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadTodaySummary();
        // The stat cards refresh on every resume, but the pop-up itself still appears at most once
        // per process because of the static flag.
        loadInventoryAlerts(this::showInventoryAlerts);
        loadProfilePhoto();
    }

    private void loadProfilePhoto() {
        // A null photo leaves ivProfile showing whatever the layout set.
        PantryGoApiClient.getProfilePhoto(photo -> {
            if (photo != null) {
                ProfilePhotoHelper.showCircular(findViewById(R.id.ivProfile), photo);
            }
        });
    }

    private void loadTodaySummary() {
        PantryGoApiClient.getSalesSummary("today", new PantryGoApiClient.SalesSummaryCallback() {
            @Override
            public void onSuccess(SalesSummary summary) {
                // Formats in US style with a peso sign, thousands separators and two decimals,
                // e.g. 12345.5 becomes ₱12,345.50; both revenue views get the same string.
                String revenueText = String.format(Locale.US, "₱%,.2f", summary.revenue);
                ((TextView) findViewById(R.id.tvTodaySaleStat)).setText(revenueText);
                ((TextView) findViewById(R.id.tvDashboardTodayRevenue)).setText(revenueText);
                ((TextView) findViewById(R.id.tvDashboardTodayTxnCount))
                        .setText(summary.transactionCount + " transactions");
                // The chart is redrawn from the same response, so the revenue figures and the bars
                // always come from one summary.
                setupBarChart(summary.trend);
            }

            @Override
            public void onFailure(String errorMessage) {
                // Silently keeps whatever the layout already shows.
            }
        });
    }

    private void loadSeasonalAlert() {
        PantryGoApiClient.getSeasonalAlert(3, new PantryGoApiClient.SeasonalAlertCallback() {
            @Override
            public void onSuccess(String nextMonth, List<String> topItemNames) {
                TextView title = findViewById(R.id.tvSeasonalTitle);
                TextView body = findViewById(R.id.tvSeasonalBody);
                // An empty list keeps a generic title and explains that there isn't enough
                // history, instead of naming any items.
                if (topItemNames.isEmpty()) {
                    title.setText("SEASONAL ALERT");
                    body.setText("Not enough sales history yet to predict next month's demand - check back after a few weeks of sales.");
                    return;
                }
                // With items, the title names the coming month and the body lists the items
                // through RecommendedStockItem.joinWithAnd.
                title.setText("SEASONAL ALERT - " + nextMonth + " is on the way!");
                body.setText("Based on your store's own sales trends, stock up on "
                        + RecommendedStockItem.joinWithAnd(topItemNames)
                        + " for " + nextMonth + ".");
            }
            @Override
            public void onFailure(String errorMessage) {
                // Leaves the layout's text in place, same fallback approach as
                // loadTodaySummary() above.
            }
        });
    }

    /**
     * Turns each trend point into one bar at x-index i and keeps its label at the same index, so
     * IndexAxisValueFormatter can print it under that bar.
     */
    private void setupBarChart(List<TrendPoint> trend) {
        // No points clears the chart rather than drawing an empty data set; this also removes bars
        // left over from an earlier resume.
        if (trend.isEmpty()) {
            barChart.clear();
            return;
        }

        ArrayList<BarEntry> entries = new ArrayList<>();
        String[] labels = new String[trend.size()];
        for (int i = 0; i < trend.size(); i++) {
            entries.add(new BarEntry(i, (float) trend.get(i).value));
            labels[i] = trend.get(i).label;
        }

        BarDataSet dataSet = new BarDataSet(entries, "Revenue");
        dataSet.setColor(Color.parseColor("#0B2B5B"));
        dataSet.setDrawValues(false);

        BarData barData = new BarData(dataSet);
        // Each bar takes half of its 1-unit slot, which leaves a gap between neighbours.
        barData.setBarWidth(0.5f);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 stops the axis from labelling fractional x positions, which would not
        // match a label index.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#555555"));
        xAxis.setTextSize(10f);
        // Rotate the labels only when there are too many to fit side by side.
        xAxis.setLabelRotationAngle(labels.length > 8 ? -45f : 0f);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#777777"));
        leftAxis.setTextSize(9f);
        // Revenue is drawn from zero so that bar heights compare directly.
        leftAxis.setAxisMinimum(0f);

        barChart.getAxisRight().setEnabled(false);
        barChart.setData(barData);
        barChart.getDescription().setEnabled(false);
        barChart.getLegend().setEnabled(false);
        // setFitBars adds half a bar width to each end of the x range so that the first and last
        // bars are not cut off.
        barChart.setFitBars(true);
        barChart.animateY(1000);
        // invalidate forces the redraw once the new data and settings are in place.
        barChart.invalidate();
    }

    /**
     * Shows the cached name right away, then replaces it when refreshStoreName answers; the same
     * view reference is reused inside the callback.
     */
    private void loadStoreName() {
        TextView tvStoreName = findViewById(R.id.tvStoreName);
        tvStoreName.setText(displayableStoreName(PantryGoApiClient.getStoreName()));

        PantryGoApiClient.refreshStoreName(new PantryGoApiClient.StringCallback() {
            @Override
            public void onSuccess(String storeName) {
                tvStoreName.setText(displayableStoreName(storeName));
            }

            @Override
            public void onFailure(String errorMessage) {
                // Keeps the cached store name.
            }
        });
    }

    private String displayableStoreName(String storeName) {
        // Null, whether cached or fetched, falls back to the generic label; any non-null string,
        // even an empty one, is shown as is.
        return storeName != null ? storeName : "My Grocery Store";
    }

    private void loadTodayDate() {
        // Prefers the server's date so the header matches the backend's idea of today; both an
        // unparseable answer and a failed call fall back to the device clock.
        PantryGoApiClient.getServerDate(new PantryGoApiClient.StringCallback() {
            @Override
            public void onSuccess(String result) {
                Date serverDate = parseIso(result);
                setDateText(serverDate != null ? serverDate : new Date());
            }

            @Override
            public void onFailure(String errorMessage) {
                // Fallback: use this device's own date if the server isn't reachable.
                setDateText(new Date());
            }
        });
    }

    /**
     * Formats in US English as full weekday, month name, two-digit day and year.
     */
    private void setDateText(Date date) {
        TextView tvDate = findViewById(R.id.tvDate);
        tvDate.setText(new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US).format(date));
    }

    /**
     * Null or empty input returns null without parsing; SimpleDateFormat.parse reads a leading
     * yyyy-MM-dd and ignores anything after it, and throws, here turned into null, when the start
     * doesn't match.
     */
    private static Date parseIso(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate);
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Receives the product list and the three alert lists sorted from it; the Dashboard and
     * InventoryMonitoringActivity both show these.
     */
    interface InventoryAlertsListener {
        void onAlerts(List<ProductEntity> products, List<MonitoringItem> expiredItems,
                      List<MonitoringItem> expiringItems, List<MonitoringItem> lowStockItems);
    }

    /**
     * Fetches the server date first and only then the products, so days left are counted against
     * the server's day whenever it is reachable.
     */
    static void loadInventoryAlerts(InventoryAlertsListener listener) {
        PantryGoApiClient.getServerDate(new PantryGoApiClient.StringCallback() {
            @Override
            public void onSuccess(String result) {
                Date today = parseIso(result);
                loadProductsForAlerts(today != null ? today : new Date(), listener);
            }

            @Override
            public void onFailure(String errorMessage) {
                // Fallback to this device's own date rather than leaving alerts
                // blank entirely if the dedicated date endpoint isn't reachable.
                loadProductsForAlerts(new Date(), listener);
            }
        });
    }

    /**
     * Requests the product list with null for both leading arguments and sorts each product into
     * the expired, expiring-soon and low-stock lists. A single product can land in an expiry list
     * and in the low-stock list at the same time. The listener gets the lists on success.
     */
    private static void loadProductsForAlerts(Date todayRaw, InventoryAlertsListener listener) {
        PantryGoApiClient.listProducts(null, null, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> products) {
                // Truncated to midnight so that daysUntil, which also truncates the expiry date,
                // compares whole days.
                Date today = startOfDay(todayRaw);
                List<MonitoringItem> expiredItems = new ArrayList<>();
                List<MonitoringItem> expiringItems = new ArrayList<>();
                List<MonitoringItem> lowStockItems = new ArrayList<>();

                for (ProductEntity p : products) {
                    Integer daysLeft = daysUntil(p.expiryDate, today);
                    // Products with a missing or unparseable expiry skip both expiry lists but are
                    // still checked for low stock below.
                    if (daysLeft != null) {
                        // parseIso runs a second time here; a non-null daysLeft means the same
                        // string already parsed once, so this format call gets a real date.
                        String dateDisplay = alertDisplayFormat.format(parseIso(p.expiryDate));
                        String subtitle = dateDisplay + "  |  " + p.location;
                        // Worked example: an expiry three days before today gives daysLeft -3,
                        // shown in red as "3d ago".
                        if (daysLeft < 0) {
                            expiredItems.add(new MonitoringItem(p.name, subtitle,
                                    Math.abs(daysLeft) + "d ago", "#E53935", daysLeft));
                        } else if (daysLeft <= EXPIRING_SOON_WINDOW_DAYS) {
                            // Colour bands: 0-2 days red, 3-4 days orange, 5-30 days green; e.g.
                            // daysLeft 4 shows "4d left" in orange.
                            String color = daysLeft <= 2 ? "#E53935" : (daysLeft <= 4 ? "#FB8C00" : "#43A047");
                            expiringItems.add(new MonitoringItem(p.name, subtitle,
                                    daysLeft + "d left", color, daysLeft));
                        }
                    }

                    // Example: stocked 10 gives a threshold of 5, so 5 left is low and 6 is not.
                    // Stocked 0 never counts, because of the > 0 check.
                    int threshold = Math.round(p.stockedQuantity * LOW_STOCK_FRACTION);
                    if (p.stockedQuantity > 0 && p.quantity <= threshold) {
                        String subtitle = "Qty: " + p.quantity + "  |  " + p.location;
                        // Zero left is shown red and anything else orange; the quantity also
                        // serves as the item's numeric value.
                        lowStockItems.add(new MonitoringItem(p.name, subtitle,
                                p.quantity + " left",
                                p.quantity == 0 ? "#E53935" : "#FB8C00", p.quantity));
                    }
                }

                listener.onAlerts(products, expiredItems, expiringItems, lowStockItems);
            }

            @Override
            public void onFailure(String errorMessage) {
                // Fails silently -- the stat cards stay as they are and no pop-up
                // shows, rather than crashing over something non-critical.
            }
        });
    }

    private void showInventoryAlerts(List<ProductEntity> products,
                                     List<MonitoringItem> expiredItems,
                                     List<MonitoringItem> expiringItems,
                                     List<MonitoringItem> lowStockItems) {
        // Update the stat cards at the top of the dashboard itself so
        // they reflect the same live numbers as the pop-up below.
        ((TextView) findViewById(R.id.tvTotalProductsCount)).setText(String.valueOf(products.size()));
        ((TextView) findViewById(R.id.tvExpiringSoonCount)).setText(String.valueOf(expiringItems.size()));
        ((TextView) findViewById(R.id.tvExpiredCount)).setText(String.valueOf(expiredItems.size()));

        // The pop-up receives the same lists that produced the card counts above, so both
        // always agree.
        maybeShowInventoryAlertPopup(expiredItems, expiringItems, lowStockItems);
    }

    /**
     * Builds the alert pop-up from the three lists: one count card per list and one scrolling
     * section per non-empty list, with buttons to dismiss it or jump to monitoring.
     */
    private void maybeShowInventoryAlertPopup(List<MonitoringItem> expiredItems,
                                              List<MonitoringItem> expiringItems,
                                              List<MonitoringItem> lowStockItems) {
        // Checked before the emptiness test, so once shown the pop-up never reappears in this
        // process, even if new problems show up later.
        if (inventoryAlertShownThisSession) return;
        if (expiredItems.isEmpty() && expiringItems.isEmpty() && lowStockItems.isEmpty()) return;
        // Set only when something will be shown, so a resume that finds no problems leaves a later
        // resume free to show the pop-up.
        inventoryAlertShownThisSession = true;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_inventory_alerts, null);

        ((TextView) dialogView.findViewById(R.id.tvExpiredStatCount)).setText(String.valueOf(expiredItems.size()));
        ((TextView) dialogView.findViewById(R.id.tvExpiringStatCount)).setText(String.valueOf(expiringItems.size()));
        ((TextView) dialogView.findViewById(R.id.tvLowStockStatCount)).setText(String.valueOf(lowStockItems.size()));

        // Expired uses red, while expiring and low stock share orange, matching the colours given
        // to the list items.
        tintStatCard(dialogView.findViewById(R.id.cardExpiredStat), "#E53935");
        tintStatCard(dialogView.findViewById(R.id.cardExpiringStat), "#FB8C00");
        tintStatCard(dialogView.findViewById(R.id.cardLowStockStat), "#FB8C00");

        // Each section is hidden when its list is empty, and its RecyclerView is only given a
        // layout manager and adapter when there are items to show.
        dialogView.findViewById(R.id.sectionExpired).setVisibility(expiredItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (!expiredItems.isEmpty()) {
            RecyclerView rv = dialogView.findViewById(R.id.rvExpiredItems);
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(new MonitoringAdapter(expiredItems, true));
        }

        dialogView.findViewById(R.id.sectionExpiring).setVisibility(expiringItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (!expiringItems.isEmpty()) {
            RecyclerView rv = dialogView.findViewById(R.id.rvExpiringItems);
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(new MonitoringAdapter(expiringItems, true));
        }

        dialogView.findViewById(R.id.sectionLowStock).setVisibility(lowStockItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (!lowStockItems.isEmpty()) {
            RecyclerView rv = dialogView.findViewById(R.id.rvLowStockItems);
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(new MonitoringAdapter(lowStockItems, true));
        }

        // The dialog is created before the buttons are wired, because each click handler needs
        // this instance in order to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        dialogView.findViewById(R.id.btnCloseAlertDialog).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btnDismissAlert).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btnGoToMonitoring).setOnClickListener(v -> {
            dialog.dismiss();
            // Opens the monitoring screen with no tab extra, unlike the Expired and Expiring Soon
            // cards.
            startActivity(new Intent(this, InventoryMonitoringActivity.class));
        });

        dialog.show();
        // The transparent window background is set after show(), so only the inflated layout's own
        // background is visible around the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Fills the card's background with its colour at alpha 20 of 255 (about 8% opacity), keeping
     * the RGB values. mutate() stops the change from reaching other views that share the same
     * drawable state, and the cast requires the background to be a GradientDrawable.
     */
    private void tintStatCard(View card, String colorHex) {
        int color = Color.parseColor(colorHex);
        GradientDrawable bg = (GradientDrawable) card.getBackground().mutate();
        bg.setColor(Color.argb(20, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Zeroes the time fields in the device's default time zone, e.g. 15:42 on a given day becomes
     * 00:00:00.000 of that same day.
     */
    private static Date startOfDay(Date d) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(d);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Returns whole days from today to the expiry date, negative once it has passed, or null when
     * the date can't be parsed. today must already be at the start of a day; the expiry is
     * truncated here. Example: an expiry two days ahead gives 172,800,000 ms / 86,400,000 = 2. The
     * quotient is rounded, so a 23- or 25-hour day across a daylight-saving change counts as one.
     */
    private static Integer daysUntil(String isoExpiryDate, Date today) {
        Date expiry = parseIso(isoExpiryDate);
        if (expiry == null) return null;
        long diffMillis = startOfDay(expiry).getTime() - today.getTime();
        return (int) Math.round(diffMillis / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Inflates the scan menu. Clerks don't see the add-stock section, stockroom users don't see
     * the sell section, and any other role sees both.
     */
    private void showScanActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_scan_action, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Hide whichever entire section doesn't apply to this role - keeps
        // the dialog's structure/alignment identical instead of leaving a
        // lone row of buttons with a gap where the other row used to be.
        if (PantryGoApiClient.isClerk()) {
            dialogView.findViewById(R.id.sectionAddStock).setVisibility(View.GONE);
        } else if (PantryGoApiClient.isStockroom()) {
            dialogView.findViewById(R.id.sectionSell).setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.cardQuickSale).setOnClickListener(v -> {
            dialog.dismiss();
            openScanner(MODE_QUICK_SALE);
        });
        dialogView.findViewById(R.id.cardAddToCart).setOnClickListener(v -> {
            dialog.dismiss();
            // Reset before launching so that the count checked at the end covers only this
            // session.
            cartScanAddedCount = 0; // fresh tally for this scanning session
            Toast.makeText(this, "Scan each item - press back when you're done", Toast.LENGTH_LONG).show();
            openScanner(MODE_ADD_TO_CART);
        });
        dialogView.findViewById(R.id.cardExistingItem).setOnClickListener(v -> {
            dialog.dismiss();
            // "existing" and "new" both take the handleUnifiedScan path; "existing" only adds a
            // warning toast when the barcode isn't in the inventory.
            openScanner("existing");
        });
        dialogView.findViewById(R.id.cardNewItem).setOnClickListener(v -> {
            dialog.dismiss();
            openScanner("new");
        });
        dialogView.findViewById(R.id.btnCancelModal).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void openScanner(String mode) {
        openScanner(mode, null);
    }

    /**
     * Records the mode before launching so that the shared scannerLauncher can route the result.
     * When given, ignoreBarcode goes to the scanner as extra_ignore_code; handleSellScan passes
     * the code it just received.
     */
    private void openScanner(String mode, String ignoreBarcode) {
        pendingScanMode = mode;
        Intent launch = new Intent(this, BarcodeScannerActivity.class);
        if (ignoreBarcode != null) {
            launch.putExtra("extra_ignore_code", ignoreBarcode);
        }
        scannerLauncher.launch(launch);
    }

    // Shared by both the one-at-a-time Quick Sale flow and the batch
    // Add to Cart flow - they do the exact same barcode lookup and stock
    // checks, they only differ in what happens after a successful add
    // (open the payment screen right away vs. keep scanning more items).
    // In Add to Cart mode the scanner is reopened right away, before the
    // lookup comes back, and cartLookupsInFlight tracks pending lookups.
    private void handleSellScan(String barcode, String mode) {
        boolean isAddToCartMode = MODE_ADD_TO_CART.equals(mode);
        // The counter goes up before the relaunch, so that if the user backs out before the lookup
        // answers, finishCartScanning still sees pending work and opens the cart.
        if (isAddToCartMode) {
            cartLookupsInFlight++;
            openScanner(MODE_ADD_TO_CART, barcode);
        }
        // Each of the three outcomes below decrements the counter exactly once in add-to-cart
        // mode, balancing the increment above.
        PantryGoApiClient.findProductByBarcode(barcode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity product) {
                if (isAddToCartMode) {
                    cartLookupsInFlight--;
                }
                // Checked against the current cart contents before adding, so a scan that would
                // exceed display stock is refused with a toast and nothing changes.
                String blockReason = sellBlocker(product);
                if (blockReason != null) {
                    Toast.makeText(DashboardActivity.this, blockReason, Toast.LENGTH_LONG).show();
                    return;
                }
                // Read before adding, because the Quick Sale branch below needs to know whether
                // this item is the one that started the cart.
                boolean wasEmptyCart = Cart.getItemCount() == 0;
                Cart.addOrIncrement(product.barcode, product.name,
                        parsePriceOrZero(product.sellingPrice), 1);
                if (isAddToCartMode) {
                    // Counted only when an item actually lands in the cart; blocked, missing or
                    // failed lookups don't add to it.
                    cartScanAddedCount++;
                    Toast.makeText(DashboardActivity.this,
                            "Added " + product.name + " (" + Cart.getItemCount() + " in cart)",
                            Toast.LENGTH_SHORT).show();
                } else if (wasEmptyCart) {
                    // Quick Sale started a brand-new cart - go straight to payment.
                    startActivity(new Intent(DashboardActivity.this, PaymentActivity.class));
                } else {
                    // Quick Sale found a cart that's already open - join it and
                    // review, instead of jumping straight to Checkout with items
                    // the user hasn't seen.
                    Toast.makeText(DashboardActivity.this,
                            "Added " + product.name + " to your open cart", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(DashboardActivity.this, CartActivity.class));
                }
            }

            @Override
            public void onNotFound() {
                if (isAddToCartMode) {
                    cartLookupsInFlight--;
                }
                Toast.makeText(DashboardActivity.this,
                        "This item isn't in your inventory yet", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                if (isAddToCartMode) {
                    cartLookupsInFlight--;
                }
                Toast.makeText(DashboardActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // What stops a scan from landing in the cart at all - null means the
    // scan is allowed through cleanly.
    private String sellBlocker(ProductEntity product) {
        // Only the display quantity matters here: a product with none on display is refused
        // whatever else is in stock.
        if (product.displayQuantity <= 0) {
            return product.name + " is in the Stockroom, not on display yet";
        }
        // Zero, negative, missing or unparseable prices all count as having no selling price.
        if (parsePriceOrZero(product.sellingPrice) <= 0) {
            return product.name + " has no selling price yet - set one in Inventory";
        }
        // Counts what's already in the cart, not just the current request,
        // so scanning the same item twice in batch mode can't sneak past
        // the stock limit.
        int alreadyInCart = cartQuantityOf(product.barcode);
        // Example: display quantity 3 with 3 already in the cart gives 4 > 3, so the fourth scan
        // is refused.
        if (alreadyInCart + 1 > product.displayQuantity) {
            return "Only " + product.displayQuantity + " " + product.name + " left in stock";
        }
        return null;
    }

    /**
     * Returns the quantity of the first cart line whose barcode matches, or 0 when none does; each
     * cart line's barcode must be non-null for equals to run.
     */
    private int cartQuantityOf(String barcode) {
        for (CartItem item : Cart.getItems()) {
            if (item.barcode.equals(barcode)) return item.quantity;
        }
        return 0;
    }

    // Called when the scanner returns without a scanned code in add-to-cart
    // mode - only opens the cart if at least one item was added (or is still
    // being looked up) during this scanning session, otherwise it silently
    // stays on the Dashboard.
    private void finishCartScanning() {
        // A lookup still in flight counts too: backing out right after the first scan opens the
        // cart, and the lookup adds its item when it answers.
        if (cartScanAddedCount > 0 || cartLookupsInFlight > 0) {
            // Only the added count is reset here; tapping Add to Cart resets it again at the start
            // of the next session.
            cartScanAddedCount = 0;
            startActivity(new Intent(this, CartActivity.class));
        }
    }

    // Looks the barcode up in the store's inventory first, then online, and
    // opens the add-stock dialog prefilled with whatever was found.
    private void handleUnifiedScan(String barcode) {
        String mode = pendingScanMode; // captured in case the lookup result races with a second scan
        PantryGoApiClient.findProductByBarcode(barcode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity product) {
                Toast.makeText(DashboardActivity.this, "Matched: " + product.name, Toast.LENGTH_SHORT).show();
                // Opens the dialog prefilled with the stored product's details and its current
                // quantity, which onConfirm later adds to the quantity entered.
                openToInventoryDialog(barcode, product.name, product.category, product.expiryDate, product.sellingPrice, product.quantity);
            }

            @Override
            public void onNotFound() {
                // Uses the captured mode, not pendingScanMode, since by now another scan may have
                // changed the field.
                if ("existing".equals(mode)) {
                    Toast.makeText(DashboardActivity.this, "No existing item with this barcode yet - add it as a new item.", Toast.LENGTH_LONG).show();
                }
                // Fall back to an online lookup - it only prefills the dialog
                // as a suggestion; nothing is added until the user confirms.
                Toast.makeText(DashboardActivity.this, "Looking up product online…", Toast.LENGTH_SHORT).show();
                ProductLookupService.lookup(barcode, new ProductLookupService.Callback() {
                    @Override
                    public void onFound(ProductLookupService.ProductInfo info) {
                        // Map the fetched category onto one of the store's known categories.
                        String category = CategoryMapper.mapToKnownCategory(info.category, info.name);
                        // An empty brand adds nothing to the toast; otherwise the brand is
                        // appended in parentheses.
                        String brandSuffix = info.brand.isEmpty() ? "" : " (" + info.brand + ")";
                        Toast.makeText(DashboardActivity.this, "Auto-filled from " + info.source + brandSuffix, Toast.LENGTH_LONG).show();
                        // Online data prefills only name, category and size; expiry and price
                        // start empty and the existing quantity at 0.
                        openToInventoryDialog(barcode, info.name, category, "", "", 0, info.size);
                    }

                    @Override
                    public void onNotFound() {
                        Toast.makeText(DashboardActivity.this, "Not found online. Enter the details manually.", Toast.LENGTH_LONG).show();
                        // The dialog still opens with the scanned barcode so the user can type in
                        // the remaining details.
                        openToInventoryDialog(barcode, "", null, "", "", 0);
                    }

                    @Override
                    public void onError(Exception e) {
                        // A connection error opens no dialog, so the user has to scan again to
                        // continue.
                        Toast.makeText(DashboardActivity.this, "Couldn't reach the product lookup. Check your connection.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(DashboardActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Missing, empty or non-numeric text all become 0, e.g. "12.50" gives 12.5 and "abc" gives 0.
     */
    private double parsePriceOrZero(String value) {
        if (value == null || value.isEmpty()) return 0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Overload for callers that have no size; it forwards an empty size.
     */
    private void openToInventoryDialog(String barcode, String name, String category,
                                        String expiryDate, String sellingPrice, int existingQuantity) {
        openToInventoryDialog(barcode, name, category, expiryDate, sellingPrice, existingQuantity, "");
    }

    private void openToInventoryDialog(String barcode, String name, String category,
                                        String expiryDate, String sellingPrice, int existingQuantity,
                                        String size) {
        // A null category becomes Uncategorized before it is used both for the product and to
        // generate the batch number, so generateBatchNumber never receives null.
        String safeCategory = category != null ? category : "Uncategorized";
        ToInventoryDialog.Product product = new ToInventoryDialog.Product(
                barcode,
                name,
                expiryDate,
                safeCategory,
                ToInventoryDialog.generateBatchNumber(safeCategory),
                1,
                sellingPrice,
                existingQuantity,
                size
        );

        // The returned handle is stored so that the expiry and name scanner launchers fill this
        // dialog; opening another dialog replaces it.
        activeDialogHandle = ToInventoryDialog.show(this, product, new ToInventoryDialog.Listener() {
            @Override
            public void onScanExpiryClicked() {
                dialogExpiryScannerLauncher.launch(new Intent(DashboardActivity.this, ExpiryScannerActivity.class));
            }

            @Override
            public void onScanNameClicked() {
                dialogNameScannerLauncher.launch(new Intent(DashboardActivity.this, ProductNameScannerActivity.class));
            }

            @Override
            public void onConfirm(String finalBarcode, String location, int quantity,
                                  String finalName, String finalCategory, String finalExpiryDate, String finalSellingPrice, String finalCostPrice) {
                // The saved quantity is the existing stock plus the amount entered, e.g. 6 on hand
                // and 4 added saves 10; the new-item and online-lookup paths pass 0, so only the
                // entered amount is saved.
                saveScannedProduct(finalBarcode, finalName, finalCategory, finalExpiryDate, finalSellingPrice, finalCostPrice, location, existingQuantity + quantity);
            }
        });
    }

    /**
     * Builds a ProductEntity from the confirmed dialog values and sends it to saveProduct; on
     * success BatchAddedActivity shows the returned batch number.
     */
    private void saveScannedProduct(String barcode, String name, String category, String expiryDate, String sellingPrice, String costPrice, String location, int quantity) {
        // Saves the scanned product with "Piece" as its unit.
        ProductEntity product = new ProductEntity(barcode, name, category, "Piece", sellingPrice, costPrice, 0, expiryDate, location, quantity, null);
        PantryGoApiClient.saveProduct(product, new PantryGoApiClient.ProductSaveCallback() {
            @Override
            public void onSuccess(String batchNumber, int newQuantity) {
                Intent intent = new Intent(DashboardActivity.this, BatchAddedActivity.class);
                intent.putExtra("extra_batch_number", batchNumber);
                // Launched through batchAddedLauncher so that its "add another" result can reopen
                // the scanner in the same mode.
                batchAddedLauncher.launch(intent);
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failure only shows the returned message after a fixed prefix; no retry is
                // attempted.
                Toast.makeText(DashboardActivity.this, "Couldn't save to inventory: " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
