/*
 * Runs the inventory screen: it shows per-category product counts for the chosen location, offers
 * a search that filters in memory, and hosts the add-stock flow. The On Display / Stockroom toggle
 * sets selectedLocation, which both loadCategoryCounts and performSearch send to
 * PantryGoApiClient.listProducts. The search text and the expiry spinner set currentSearchQuery
 * and expiryFilter; these decide whether the category grid or the result list is visible. Adding
 * stock runs from the option dialog to the barcode scanner, then to a backend lookup, an online
 * lookup if needed, ToInventoryDialog, saveScannedProduct and BatchAddedActivity, which can loop
 * back to the scanner. pendingScanMode and activeDialogHandle carry state across these
 * asynchronous activity results. The result launchers are field initialisers, so they are
 * registered during construction, before the activity starts, as registerForActivityResult
 * requires.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inventory screen: shows item counts per category and hosts the add-stock
 * flow - choose existing vs new item, scan the barcode, fill in the details,
 * then see the batch-added confirmation.
 */
public class InventoryActivity extends AppCompatActivity {

    /**
     * Boundary between the "Expiring" and "Good" buckets in matchesExpiryFilter: 0 to 30 days left
     * counts as expiring, and 31 or more counts as good.
     */
    private static final int EXPIRING_SOON_WINDOW_DAYS = 30;

    /**
     * These values are also the spinner positions, so their order must stay in step with
     * EXPIRY_FILTER_LABELS.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_EXPIRED = 1;
    private static final int FILTER_EXPIRING = 2;
    private static final int FILTER_GOOD = 3;
    private static final int FILTER_NONE = 4;

    /** Spinner labels, indexed by the FILTER_* constants. */
    private static final String[] EXPIRY_FILTER_LABELS = {
            "All", "Expired", "Expiring", "Good", "No expiry"
    };

    /**
     * The toggle buttons restyle each other, so they are only wired when both exist.
     */
    private TextView btnOnDisplay;
    private TextView btnStockroom;
    private LinearLayout btnAddProduct;
    /**
     * Location name sent to listProducts and passed to the category detail page; each toggle click
     * overwrites it.
     */
    private String selectedLocation = "On Display";

    // Search
    private EditText etSearch;
    /**
     * Shown when no search is active and hidden while results are listed.
     */
    private ScrollView categoriesScroll;
    private RecyclerView rvSearchResults;
    private TextView tvNoSearchResults;
    private InventoryProductAdapter searchAdapter;
    /**
     * Holds the trimmed search text; performSearch compares it with each response's query to
     * discard stale results.
     */
    private String currentSearchQuery = "";

    /**
     * Holds the spinner position, which is one of the FILTER_* values.
     */
    private int expiryFilter = FILTER_ALL;

    /** Scan mode picked in the add-stock dialog, read when the barcode scan returns. */
    private String pendingScanMode = "new";

    /** The open inventory dialog, which receives the name / expiry scanner results. */
    private ToInventoryDialog.Handle activeDialogHandle;

    /**
     * Handles the barcode scanner result: a cancelled scan or missing data is ignored; otherwise
     * the result opens either a blank manual form or the barcode lookup.
     */
    private final ActivityResultLauncher<Intent> scannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                // Manual entry chosen from the scanner - skip lookup and open a blank form.
                if (result.getData().getBooleanExtra("extra_manual_entry", false)) {
                    // The synthetic barcode is "MANUAL" plus the current epoch milliseconds, so
                    // each manual entry gets a distinct key; the name, expiry and price are empty
                    // and the base quantity is 0.
                    openToInventoryDialog("MANUAL" + System.currentTimeMillis(), "", null, "", "", 0);
                    return;
                }
                // A result that has no scanned code does nothing.
                String barcode = result.getData().getStringExtra("extra_scanned_code");
                if (barcode != null) {
                    handleScannedBarcode(barcode);
                }
            });

    /**
     * Writes the detected expiry text into the open inventory dialog; if no dialog handle exists,
     * the result is dropped without a toast.
     */
    private final ActivityResultLauncher<Intent> dialogExpiryScannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String expiryText = result.getData().getStringExtra("extra_expiry_text");
                if (expiryText != null && activeDialogHandle != null) {
                    activeDialogHandle.setExpiry(expiryText);
                    Toast.makeText(this,
                            "Detected \"" + expiryText + "\" - please check it against the package",
                            Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Same flow as the expiry scanner, but it fills the dialog's name field.
     */
    private final ActivityResultLauncher<Intent> dialogNameScannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String nameText = result.getData().getStringExtra("extra_name_text");
                if (nameText != null && activeDialogHandle != null) {
                    activeDialogHandle.setName(nameText);
                    Toast.makeText(this,
                            "Detected \"" + nameText + "\" - please check it against the package",
                            Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Receives the outcome of BatchAddedActivity after a successful save.
     */
    private final ActivityResultLauncher<Intent> batchAddedLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // RESULT_SCAN_MORE -> reopen the scanner flow; anything else -> stay here.
                if (result.getResultCode() == BatchAddedActivity.RESULT_SCAN_MORE) {
                    // Always restarts in "new" mode, whichever mode the previous scan used.
                    openScanner("new");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clerks have no access to inventory.
        if (PantryGoApiClient.isClerk()) {
            Toast.makeText(this, "Inventory isn't available for your account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_inventory);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        btnOnDisplay = findViewById(R.id.btnOnDisplay);
        btnStockroom = findViewById(R.id.btnStockroom);
        btnAddProduct = findViewById(R.id.btnAddProduct);

        // Each toggle highlights itself, greys the other, stores the location and then reloads the
        // counts and any active search for the new location.
        if (btnOnDisplay != null && btnStockroom != null) {
            btnOnDisplay.setOnClickListener(v -> {
                btnOnDisplay.setBackgroundResource(R.drawable.bg_toggle_selected);
                btnOnDisplay.setTextColor(0xFF000000);
                btnStockroom.setBackground(null);
                btnStockroom.setTextColor(0xFF555555);
                selectedLocation = "On Display";
                loadCategoryCounts();
                refreshSearchIfActive();
            });

            btnStockroom.setOnClickListener(v -> {
                btnStockroom.setBackgroundResource(R.drawable.bg_toggle_selected);
                btnStockroom.setTextColor(0xFF000000);
                btnOnDisplay.setBackground(null);
                btnOnDisplay.setTextColor(0xFF555555);
                selectedLocation = "Stockroom";
                loadCategoryCounts();
                refreshSearchIfActive();
            });
        }

        if (btnAddProduct != null) {
            // Opens the existing/new option dialog, which starts the whole add-stock flow.
            btnAddProduct.setOnClickListener(v -> showAddStockDialog());
        }

        // Search must be set up before onResume, because refreshSearchIfActive can call
        // performSearch, which uses rvSearchResults.
        setUpSearch();

        // The third argument is a fixed number sent as extra_item_count; it does not depend on the
        // counts that loadCategoryCounts shows on the cards.
        openCategoryOnClick(R.id.cardCategoryCanned, "Canned Goods", 3);
        openCategoryOnClick(R.id.cardCategorySnacks, "Snacks", 2);
        openCategoryOnClick(R.id.cardCategoryCondiments, "Condiments", 2);
        openCategoryOnClick(R.id.cardCategoryBeverages, "Beverages", 0);
        openCategoryOnClick(R.id.cardCategoryDairy, "Dairy", 0);
        openCategoryOnClick(R.id.cardCategoryBakingMixes, "Baking & Mixes", 0);
        openCategoryOnClick(R.id.cardCategoryCandy, "Candy", 0);

        // Home and Scan both open DashboardActivity; CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance in the task instead of stacking a new one.
        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Zero animation resources make the bottom-nav switch instant.
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navScan).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent intent = new Intent(this, CartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
    }

    /**
     * Runs after onCreate as well, so the first count load happens here, and the counts and
     * results refresh after returning from an edit or detail screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCategoryCounts();
        refreshSearchIfActive();
    }

    /** Tallies products per category from the backend and updates each card's item count. */
    private void loadCategoryCounts() {
        // Each call fetches the full product list for the location and counts it on the device.
        PantryGoApiClient.listProducts(null, selectedLocation, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> products) {
                // Example: categories Snacks, Snacks and null give Snacks=2 and Uncategorized=1;
                // no card shows Uncategorized.
                Map<String, Integer> counts = new HashMap<>();
                for (ProductEntity product : products) {
                    String category = product.category != null
                            ? product.category : "Uncategorized";
                    counts.merge(category, 1, Integer::sum);
                }
                // Category keys must match exactly, case included; a category with no products
                // shows 0.
                setCount(R.id.tvCountCanned, counts.getOrDefault("Canned Goods", 0));
                setCount(R.id.tvCountSnacks, counts.getOrDefault("Snacks", 0));
                setCount(R.id.tvCountCondiments, counts.getOrDefault("Condiments", 0));
                setCount(R.id.tvCountBeverages, counts.getOrDefault("Beverages", 0));
                setCount(R.id.tvCountDairy, counts.getOrDefault("Dairy", 0));
                setCount(R.id.tvCountBakingMixes, counts.getOrDefault("Baking & Mixes", 0));
                setCount(R.id.tvCountCandy, counts.getOrDefault("Candy", 0));
            }

            @Override
            public void onFailure(String message) {
                // On failure the cards keep whatever counts they showed before.
                Toast.makeText(InventoryActivity.this,
                        "Couldn't load category counts: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes text such as "3 Items"; an id that is absent from the layout is skipped.
     */
    private void setCount(int viewId, int count) {
        TextView tv = findViewById(viewId);
        if (tv != null) {
            tv.setText(count + " Items");
        }
    }

    private void setUpSearch() {
        etSearch = findViewById(R.id.etSearch);
        categoriesScroll = findViewById(R.id.categoriesScroll);
        rvSearchResults = findViewById(R.id.rvSearchResults);
        tvNoSearchResults = findViewById(R.id.tvNoSearchResults);

        // If either view is missing, no listeners are attached, so the query stays empty, the
        // filter stays All and refreshSearchIfActive never reaches performSearch.
        if (etSearch == null || rvSearchResults == null) return;

        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));

        // Asks how many units to move, using the product's raw quantity, sends that quantity to
        // updateLocation with "On Display" as the target, then reruns the current search so the
        // rows reflect the move.
        InventoryProductAdapter.OnMoveToDisplayClickListener moveListener = product ->
                MoveQuantityDialog.show(this, product.getName(), product.getRawQuantity(),
                        quantity -> PantryGoApiClient.updateLocation(
                                product.getBarcode(), "On Display", quantity,
                                new PantryGoApiClient.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(InventoryActivity.this,
                                                quantity + " of " + product.getName()
                                                        + " moved to On Display",
                                                Toast.LENGTH_SHORT).show();
                                        performSearch(currentSearchQuery);
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        Toast.makeText(InventoryActivity.this,
                                                "Couldn't move it: " + message,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }));

        // A row tap opens EditProductActivity with the row's fields as extras.
        searchAdapter = new InventoryProductAdapter(this, new ArrayList<>(),
                product -> {
                    Intent intent = new Intent(this, EditProductActivity.class);
                    intent.putExtra("extra_barcode", product.getBarcode());
                    intent.putExtra("extra_name", product.getName());
                    intent.putExtra("extra_category", product.getCategory());
                    // Strips the display price down to digits and dots; for example "₱ 12.50"
                    // becomes "12.50", undoing the prefix added in performSearch.
                    intent.putExtra("extra_price",
                            product.getPrice().replaceAll("[^0-9.]", ""));
                    intent.putExtra("extra_expiry", product.getExpiry());
                    intent.putExtra("extra_quantity", product.getRawQuantity());
                    intent.putExtra("extra_unit", product.getUnit());
                    intent.putExtra("extra_cost_price", product.getCostPrice());
                    startActivity(intent);
                },
                // The adapter offers Move To Display on Stockroom rows only.
                moveListener);
        rvSearchResults.setAdapter(searchAdapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change starts a backend fetch; the stale-response check in
                // performSearch keeps only the latest result.
                performSearch(s.toString().trim());
            }
        });

        Spinner spinnerExpiry = findViewById(R.id.spinnerExpiryFilter);
        if (spinnerExpiry != null) {
            // FILTER_* constants double as position indices.
            ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, EXPIRY_FILTER_LABELS);
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerExpiry.setAdapter(filterAdapter);
            spinnerExpiry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner reports position 0 when it is first laid out; since expiryFilter
                    // already starts at FILTER_ALL, this guard skips a redundant search.
                    if (position == expiryFilter) return;
                    expiryFilter = position;
                    performSearch(currentSearchQuery);
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    /**
     * A search is active when there is text or a filter other than All; otherwise the category
     * grid is shown.
     */
    private boolean isSearchActive() {
        return !currentSearchQuery.isEmpty() || expiryFilter != FILTER_ALL;
    }

    private void refreshSearchIfActive() {
        if (isSearchActive()) {
            performSearch(currentSearchQuery);
        }
    }

    /**
     * Example: -1 days matches Expired, 0 and 30 match Expiring, and 31 matches Good; a missing or
     * unparseable date matches only the No expiry filter.
     */
    private boolean matchesExpiryFilter(String isoExpiryDate) {
        if (expiryFilter == FILTER_ALL) return true;
        Integer daysLeft = daysUntil(isoExpiryDate);
        if (daysLeft == null) return expiryFilter == FILTER_NONE;
        switch (expiryFilter) {
            case FILTER_EXPIRED:
                return daysLeft < 0;
            case FILTER_EXPIRING:
                return daysLeft >= 0 && daysLeft <= EXPIRING_SOON_WINDOW_DAYS;
            case FILTER_GOOD:
                return daysLeft > EXPIRING_SOON_WINDOW_DAYS;
            case FILTER_NONE:
            default:
                return false;
        }
    }

    /** Days from today until {@code isoExpiryDate} (negative = overdue); null if unparseable. */
    private static Integer daysUntil(String isoExpiryDate) {
        // Null or empty input counts as having no expiry.
        if (isoExpiryDate == null || isoExpiryDate.isEmpty()) return null;
        try {
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects an out-of-range month or day instead of rolling it into
            // the next month.
            isoFormat.setLenient(false);
            // Only the first ten characters are kept, so a value with a time part is read as its
            // date alone.
            String datePart = isoExpiryDate.length() > 10
                    ? isoExpiryDate.substring(0, 10) : isoExpiryDate;
            Date expiry = isoFormat.parse(datePart);
            // Formatting and re-parsing today's date gives local midnight, so both dates are
            // compared at the start of their day.
            Date today = isoFormat.parse(isoFormat.format(new Date()));
            // Dividing by milliseconds per day and rounding absorbs 23- or 25-hour daylight-saving
            // days; for example, 82,800,000 ms is 0.958 and rounds to 1.
            return (int) Math.round((expiry.getTime() - today.getTime()) / 86_400_000.0);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** Fetches the selected location's products and filters client-side. */
    private void performSearch(String query) {
        // The query is stored first, so that responses for earlier queries fail the staleness
        // check below.
        currentSearchQuery = query;
        // An empty query with the All filter restores the category grid and hides both the list
        // and the empty message.
        if (!isSearchActive()) {
            if (categoriesScroll != null) {
                categoriesScroll.setVisibility(View.VISIBLE);
            }
            rvSearchResults.setVisibility(View.GONE);
            if (tvNoSearchResults != null) tvNoSearchResults.setVisibility(View.GONE);
            return;
        }

        if (categoriesScroll != null) {
            categoriesScroll.setVisibility(View.GONE);
        }
        rvSearchResults.setVisibility(View.VISIBLE);

        // The query and filter are captured now and compared on arrival; an empty needle matches
        // every name, so a filter-only search lists all products in that bucket.
        final String needle = query.toLowerCase(Locale.US);
        final int filterAtRequest = expiryFilter;
        PantryGoApiClient.listProducts(null, selectedLocation, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> all) {
                // Drop stale responses superseded by a newer query or filter.
                if (!query.equals(currentSearchQuery) || filterAtRequest != expiryFilter) return;

                List<InventoryProduct> matches = new ArrayList<>();
                for (ProductEntity p : all) {
                    String name = p.name != null ? p.name : "";
                    // A product with no batch number gets one generated from its category, and
                    // that value is both displayed and searched.
                    String batch = p.batchNumber != null ? p.batchNumber
                            : ToInventoryDialog.generateBatchNumber(p.category);
                    String barcode = p.barcode != null ? p.barcode : "";
                    // Matches are case-insensitive substring matches on name, batch or barcode; a
                    // row must also pass the expiry filter.
                    boolean nameMatch = needle.isEmpty()
                            || name.toLowerCase(Locale.US).contains(needle)
                            || batch.toLowerCase(Locale.US).contains(needle)
                            || barcode.toLowerCase(Locale.US).contains(needle);
                    if (!nameMatch || !matchesExpiryFilter(p.expiryDate)) continue;
                    // Builds display strings: a missing price shows "0.00", a missing expiry shows
                    // a dash, and quantity 12 with unit "kg" shows "12 kg", or just "12" when
                    // there is no unit.
                    matches.add(new InventoryProduct(name,
                            "\u20b1 " + (p.sellingPrice != null ? p.sellingPrice : "0.00"),
                            p.expiryDate != null ? p.expiryDate : "\u2014",
                            batch,
                            p.quantity + (p.unit != null ? " " + p.unit : ""),
                            p.quantity, p.barcode, p.category, p.location, p.unit, p.costPrice
                    ).withBatchCount(p.batchCount));
                }
                // Replaces the list wholesale; an empty match list reveals the no-results text.
                searchAdapter.setProducts(matches);
                if (tvNoSearchResults != null) {
                    tvNoSearchResults.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure(String message) {
                // Failures for outdated queries or filters are silent, so only the current search
                // raises a toast.
                if (query.equals(currentSearchQuery) && filterAtRequest == expiryFilter) {
                    Toast.makeText(InventoryActivity.this,
                            "Couldn't search: " + message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** Wires a category card to its detail page for the selected location. */
    private void openCategoryOnClick(int cardId, String categoryName, int itemCount) {
        // A card id that is missing from the layout gets no click handler.
        View card = findViewById(cardId);
        if (card == null) return;
        card.setOnClickListener(v -> {
            Intent intent = new Intent(this, CategoryDetailActivity.class);
            intent.putExtra("extra_category_name", categoryName);
            intent.putExtra("extra_item_count", itemCount);
            // The location is read when the card is clicked, not when the listener is set, so it
            // follows the current toggle state.
            intent.putExtra("extra_location", selectedLocation);
            startActivity(intent);
        });
    }

    private void showAddStockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_stock_option, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout cardExistingItem = dialogView.findViewById(R.id.cardExistingItem);
        LinearLayout cardNewItem = dialogView.findViewById(R.id.cardNewItem);
        TextView btnCancel = dialogView.findViewById(R.id.btnCancelModal);

        if (cardExistingItem != null) {
            // Both cards dismiss the dialog before launching the scanner; the chosen mode only
            // changes how a backend miss is reported.
            cardExistingItem.setOnClickListener(v -> {
                dialog.dismiss();
                openScanner("existing");
            });
        }

        if (cardNewItem != null) {
            cardNewItem.setOnClickListener(v -> {
                dialog.dismiss();
                openScanner("new");
            });
        }

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    private void openScanner(String mode) {
        // Stored in a field because the mode cannot travel through the scanner activity's result.
        pendingScanMode = mode; // Consumed by handleScannedBarcode when the scan returns.
        scannerLauncher.launch(new Intent(this, BarcodeScannerActivity.class));
    }

    /**
     * Looks up a scanned barcode in the backend and routes to the
     * {@link ToInventoryDialog} confirmation dialog. If the product is already
     * in the inventory, the user is taken through the same confirmation
     * dialog as a brand-new item, pre-filled with the existing details -
     * the dialog's quantity field is treated as the stock-in delta
     * (added to the existing total).
     */
    private void handleScannedBarcode(String barcode) {
        // The mode is snapshotted so that a later openScanner call cannot change how this lookup
        // reports a miss.
        String requestedMode = pendingScanMode;
        PantryGoApiClient.findProductByBarcode(barcode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity existing) {
                // A backend match pre-fills the dialog with the stored values and passes the
                // stored quantity as the base, so the entered quantity adds to it.
                Toast.makeText(InventoryActivity.this,
                        "Matched: " + existing.name, Toast.LENGTH_SHORT).show();
                openToInventoryDialog(barcode, existing.name, existing.category,
                        existing.expiryDate, existing.sellingPrice, existing.quantity);
            }

            @Override
            public void onNotFound() {
                // In "existing" mode a miss only adds a warning; the flow then continues with the
                // same online lookup as "new" mode.
                if ("existing".equals(requestedMode)) {
                    Toast.makeText(InventoryActivity.this,
                            "No existing item with this barcode yet - add it as a new item.",
                            Toast.LENGTH_LONG).show();
                }
                Toast.makeText(InventoryActivity.this, "Looking up product online\u2026",
                        Toast.LENGTH_SHORT).show();
                ProductLookupService.lookup(barcode, new ProductLookupService.Callback() {
                    @Override
                    public void onFound(ProductLookupService.ProductInfo info) {
                        // Maps the online category and name onto one of the app's known categories
                        // before filling the form.
                        String mapped = CategoryMapper.mapToKnownCategory(info.category, info.name);
                        Toast.makeText(InventoryActivity.this,
                                "Auto-filled from " + info.source
                                        + (info.brand.isEmpty() ? "" : " (" + info.brand + ")"),
                                Toast.LENGTH_LONG).show();
                        // Online data fills the name, category and size; the expiry and price stay
                        // empty and the base quantity is 0.
                        openToInventoryDialog(barcode, info.name, mapped, "", "", 0, info.size);
                    }

                    @Override
                    public void onNotFound() {
                        Toast.makeText(InventoryActivity.this,
                                "Not found online. Enter the details manually.",
                                Toast.LENGTH_LONG).show();
                        openToInventoryDialog(barcode, "", null, "", "", 0);
                    }

                    @Override
                    public void onError(Exception e) {
                        // No dialog opens on a lookup error, so the user must scan again.
                        Toast.makeText(InventoryActivity.this,
                                "Couldn't reach the product lookup. Check your connection.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String message) {
                // A backend error stops the flow without trying the online lookup.
                Toast.makeText(InventoryActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openToInventoryDialog(String barcode, String name, String category,
                                       String expiryDate, String sellingPrice,
                                       int existingQuantity) {
        // Overload for callers without size information; it passes an empty size.
        openToInventoryDialog(barcode, name, category, expiryDate, sellingPrice, existingQuantity, "");
    }

    /**
     * @param existingQuantity if &gt; 0, the dialog's quantity field serves
     *                         as a stock-in delta on top of this base.
     *                         Pass 0 for a brand-new item.
     * @param size The product size/weight/volume string if known (e.g. "1L", "330ml"); "" if unknown.
     */
    private void openToInventoryDialog(String barcode, String name, String category,
                                       String expiryDate, String sellingPrice,
                                       int existingQuantity, String size) {
        // A null category becomes "Uncategorized", and that value seeds the batch number generated
        // below.
        String resolvedCategory =
                category != null ? category : "Uncategorized";
        // A new batch number is generated every time the dialog opens, including for products that
        // are already stocked.
        ToInventoryDialog.Product product = new ToInventoryDialog.Product(
                barcode,
                name,
                expiryDate,
                resolvedCategory,
                ToInventoryDialog.generateBatchNumber(resolvedCategory),
                1,
                sellingPrice,
                existingQuantity,
                size);

        // The handle is kept so the expiry and name scanner results can write into this dialog;
        // each new dialog replaces it.
        activeDialogHandle = ToInventoryDialog.show(this, product, new ToInventoryDialog.Listener() {
            @Override
            public void onScanExpiryClicked() {
                dialogExpiryScannerLauncher.launch(
                        new Intent(InventoryActivity.this, ExpiryScannerActivity.class));
            }

            @Override
            public void onScanNameClicked() {
                dialogNameScannerLauncher.launch(
                        new Intent(InventoryActivity.this, ProductNameScannerActivity.class));
            }

            @Override
            public void onConfirm(String finalBarcode, String location, int quantity,
                                  String finalName, String finalCategory, String finalExpiry,
                                  String finalSellingPrice, String finalCostPrice) {
                // Example: a stored quantity of 10 plus 5 entered saves 15; for a new item the
                // base is 0, so 5 is saved.
                int totalQuantity = existingQuantity + quantity;
                saveScannedProduct(finalBarcode, finalName, finalCategory, finalExpiry,
                        finalSellingPrice, finalCostPrice, location, totalQuantity);
            }
        });
    }

    /** Saves the confirmed dialog form to the backend, then shows the batch-added screen. */
    private void saveScannedProduct(String barcode, String name, String category,
                                    String expiryDate, String sellingPrice, String costPrice,
                                    String location, int quantity) {
        // The unit is always sent as "Piece".
        ProductEntity entity = new ProductEntity(barcode, name, category,
                "Piece", sellingPrice, costPrice, 0, expiryDate, location, quantity, null);
        PantryGoApiClient.saveProduct(entity, new PantryGoApiClient.ProductSaveCallback() {
            @Override
            public void onSuccess(String batchNumber, int updatedQuantity) {
                // The batch number returned by the backend goes to BatchAddedActivity; because it
                // is launched through batchAddedLauncher, a "scan more" result reopens the
                // scanner.
                Intent intent = new Intent(InventoryActivity.this, BatchAddedActivity.class);
                intent.putExtra("extra_batch_number", batchNumber);
                batchAddedLauncher.launch(intent);
            }

            @Override
            public void onFailure(String message) {
                // On failure the dialog's input is not kept; the user has to scan and fill the
                // form again.
                Toast.makeText(InventoryActivity.this,
                        "Couldn't save to inventory: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
