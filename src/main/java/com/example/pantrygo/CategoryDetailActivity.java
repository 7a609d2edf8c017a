/*
 * Lists the products of one category at one location, fetched through PantryGoApiClient. Tapping a
 * row opens EditProductActivity, and in the Stockroom a row can also move part of its quantity to
 * On Display. onCreate reads the intent extras with defaults, builds the adapter and calls
 * loadProducts, which turns each ProductEntity into an InventoryProduct, updates the subtitle and
 * replaces currentProducts. A move runs in order: maybeWarnBeforeMoving checks currentProducts for
 * an earlier-expiring batch, then MoveQuantityDialog asks for an amount, then updateLocation is
 * called, and after a success the list is loaded again.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailActivity extends AppCompatActivity {

    /**
     * Callers use these extra keys to pass the category name, an item count shown only until the
     * first load finishes, and the location, which also decides whether moving is offered.
     */
    public static final String EXTRA_CATEGORY_NAME = "extra_category_name";
    public static final String EXTRA_ITEM_COUNT = "extra_item_count";
    public static final String EXTRA_LOCATION = "extra_location";

    // Keeps track of what's currently in this category, so when the user tries to move
    // something to Display, we can warn if an even older batch is sitting in the Stockroom
    // (FEFO) before the normal quantity dialog opens.
    private final List<InventoryProduct> currentProducts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);

        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        String categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        if (categoryName == null) categoryName = "Category";
        int itemCount = getIntent().getIntExtra(EXTRA_ITEM_COUNT, 0);
        String location = getIntent().getStringExtra(EXTRA_LOCATION);
        if (location == null) location = "On Display";

        // categoryName and location are reassigned when they fall back to defaults, so they are
        // not effectively final; the lambdas below capture these copies instead.
        final String finalCategoryName = categoryName;
        final String finalLocation = location;

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        TextView tvCategoryTitle = findViewById(R.id.tvCategoryTitle);
        TextView tvCategorySubtitle = findViewById(R.id.tvCategorySubtitle);
        tvCategoryTitle.setText(categoryName);
        tvCategorySubtitle.setText(itemCount + " Items   |   " + location);

        RecyclerView rvProducts = findViewById(R.id.rvProducts);
        rvProducts.setLayoutManager(new LinearLayoutManager(this));

        // Moving products to Display is only offered when looking at the Stockroom.
        InventoryProductAdapter.OnMoveToDisplayClickListener moveListener = null;
        // This is an exact, case-sensitive comparison. The default location "On Display", or any
        // other value, leaves moveListener null when it is passed to the adapter.
        if ("Stockroom".equals(location)) {
            moveListener = product -> {
                // The FEFO check wraps the quantity dialog, so the user is only asked for an
                // amount after confirming or when no earlier batch exists.
                maybeWarnBeforeMoving(product, () ->
                        MoveQuantityDialog.show(this, product.getName(), product.getRawQuantity(), moveQty -> {
                            PantryGoApiClient.updateLocation(product.getBarcode(), "On Display", moveQty,
                                    new PantryGoApiClient.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            Toast.makeText(CategoryDetailActivity.this, moveQty + " of " + product.getName() + " moved to On Display", Toast.LENGTH_SHORT).show();
                                            // The adapter is read back from the RecyclerView
                                            // because the local adapter variable is declared later
                                            // than this lambda. The reload also refreshes the
                                            // quantities that the next FEFO check relies on.
                                            loadProducts(finalCategoryName, tvCategorySubtitle, finalLocation, (InventoryProductAdapter) rvProducts.getAdapter());
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            Toast.makeText(CategoryDetailActivity.this, "Couldn't move it: " + message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }));
            };
        }

        InventoryProductAdapter adapter = new InventoryProductAdapter(this, new ArrayList<>(), product -> {
            // Open this product's editor with its actual per-product details.
            Intent intent = new Intent(this, EditProductActivity.class);
            intent.putExtra("extra_barcode", product.getBarcode());
            intent.putExtra("extra_name", product.getName());
            intent.putExtra("extra_category", product.getCategory());
            // This strips everything except digits and dots, so the "₱ 12.50" display string built
            // in loadProducts becomes "12.50".
            intent.putExtra("extra_price", product.getPrice().replaceAll("[^0-9.]", ""));
            intent.putExtra("extra_expiry", product.getExpiry());
            intent.putExtra("extra_quantity", product.getRawQuantity());
            intent.putExtra("extra_unit", product.getUnit());
            intent.putExtra("extra_cost_price", product.getCostPrice());
            startActivity(intent);
        }, moveListener);
        rvProducts.setAdapter(adapter);

        loadProducts(categoryName, tvCategorySubtitle, finalLocation, adapter);

        // Bottom Navigation Setup - CLEAR_TOP + SINGLE_TOP, without transition animation.
        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent i = new Intent(this, DashboardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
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

    private void loadProducts(String categoryName, TextView tvCategorySubtitle, String location,
                              InventoryProductAdapter adapter) {
        PantryGoApiClient.listProducts(categoryName, location, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> entities) {
                List<InventoryProduct> products = new ArrayList<>();
                for (ProductEntity entity : entities) {
                    // A missing selling price is shown as "₱ 0.00" rather than left blank.
                    String price = "₱ " + (entity.sellingPrice != null ? entity.sellingPrice : "0.00");
                    // "—" marks a missing expiry, and maybeWarnBeforeMoving relies on it to skip
                    // those products.
                    String expiry = entity.expiryDate != null ? entity.expiryDate : "—";
                    // When there is no stored batch number, one is generated from the category so
                    // that the row and the FEFO warning still have something to show.
                    String batch = entity.batchNumber != null ? entity.batchNumber : ToInventoryDialog.generateBatchNumber(entity.category);
                    // A quantity of 5 with unit "pcs" displays as "5 pcs", or as "5" with no unit.
                    // The raw number is passed separately for the move and edit screens.
                    String quantity = entity.quantity + (entity.unit != null ? " " + entity.unit : "");
                    products.add(new InventoryProduct(entity.name, price, expiry, batch, quantity,
                            entity.quantity, entity.barcode, entity.category, entity.location, entity.unit, entity.costPrice)
                            .withBatchCount(entity.batchCount));
                }
                adapter.setProducts(products);
                // The subtitle now uses the loaded count in place of the count passed in the
                // intent.
                tvCategorySubtitle.setText(products.size() + " Items   |   " + location);

                // currentProducts is replaced only when a load succeeds, so after a failure the
                // FEFO check still uses the previous list.
                currentProducts.clear();
                currentProducts.addAll(products);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(CategoryDetailActivity.this, "Couldn't load products: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // FEFO warning: if there's still an earlier-expiring batch of this same product in the
    // Stockroom, moving *this* one first means the fresher one goes out first. This is only
    // a warning with an explicit "move anyway" option, not a hard block.
    private void maybeWarnBeforeMoving(InventoryProduct product, Runnable proceed) {
        InventoryProduct oldestEarlierBatch = null;
        // A product without an expiry never triggers the warning, and other batches without an
        // expiry are skipped below.
        if (!"—".equals(product.getExpiry())) {
            for (InventoryProduct other : currentProducts) {
                // The product is compared by reference so that the tapped row is never counted as
                // its own older batch.
                if (other == product) continue;
                if ("—".equals(other.getExpiry())) continue;
                // Batches count as the same product when their names match exactly; the barcode is
                // not checked.
                if (!other.getName().equals(product.getName())) continue;
                // Expiry strings are compared lexicographically, so this ordering matches the
                // calendar only when the stored format sorts year first with zero padding.
                if (other.getExpiry().compareTo(product.getExpiry()) < 0) {
                    // The earliest of all the older batches is kept, so the warning names the
                    // batch that should go first.
                    if (oldestEarlierBatch == null || other.getExpiry().compareTo(oldestEarlierBatch.getExpiry()) < 0) {
                        oldestEarlierBatch = other;
                    }
                }
            }
        }

        // When no earlier batch is found, the move continues without showing a dialog.
        if (oldestEarlierBatch == null) {
            proceed.run();
            return;
        }

        // Cancel has a null listener, so it only closes the dialog: proceed never runs and nothing
        // moves.
        new AlertDialog.Builder(this)
                .setTitle("An older batch is still in Stockroom")
                .setMessage(product.getName() + " has another batch (Batch #"
                        + oldestEarlierBatch.getBatchNumber() + ", expires " + oldestEarlierBatch.getExpiry()
                        + ") in Stockroom that expires sooner than this one ("
                        + product.getExpiry() + "). For FEFO, that batch should normally be moved to Display first.")
                .setPositiveButton("Move This One Anyway", (dialog, which) -> proceed.run())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
