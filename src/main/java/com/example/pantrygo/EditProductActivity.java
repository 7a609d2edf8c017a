/*
 * Lets the user fill in or correct a product's details and then send them to inventory through a
 * confirmation dialog. onCreate binds the views and fills the spinners. If the intent carries a
 * name, the form is pre-filled from the extras; if it carries only a barcode, the form is filled
 * by lookupBarcode, which asks PantryGoApiClient first and falls back to ProductLookupService.
 * Pressing Update checks the name, category and barcode, then opens ToInventoryDialog with the
 * form values and currentQuantity. Scan results from inside the dialog reach it through
 * activeDialogHandle, and the dialog's onConfirm values go to saveProduct, which closes the screen
 * once the save succeeds.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.Arrays;

/**
 * Activity của màn Edit Product (layout activity_edit_product.xml).
 *
 * • btnUpdate → mở ToInventoryDialog (confirm batch before save)
 * • ivScanBarcode / ivScanExpiry / camera trong dialog → scanner activities
 * • Lưu sản phẩm trong onConfirm của ToInventoryDialog
 * • Kết quả scanner trong dialog được đẩy vào dialog qua activeDialogHandle
 */
public class EditProductActivity extends AppCompatActivity {

    // Keys cho Intent nhận dữ liệu từ caller.
    public static final String EXTRA_NAME        = "extra_name";
    public static final String EXTRA_CATEGORY    = "extra_category";
    public static final String EXTRA_PRICE       = "extra_price";
    public static final String EXTRA_COST_PRICE  = "extra_cost_price";
    public static final String EXTRA_EXPIRY      = "extra_expiry";
    public static final String EXTRA_BARCODE     = "extra_barcode";
    /**
     * Quantity is the only extra read with getIntExtra; every other key is read as a String, so
     * callers must put the price, cost price and expiry as strings.
     */
    public static final String EXTRA_QUANTITY    = "extra_quantity";
    public static final String EXTRA_UNIT        = "extra_unit";

    public static final String MODE_NEW = "new";
    public static final String MODE_EXISTING = "existing";

    // Placeholder ở vị trí 0 của spinner Category để UX rõ ràng.
    // User phải chọn category thật trước khi save.
    private static final String CATEGORY_PLACEHOLDER = "Select Category";

    /**
     * These are bound in onCreate, so the launcher callbacks and lookup callbacks below rely on
     * onCreate having run before any result arrives.
     */
    private EditText etProductName, etBarcode, etExpiryDate, etSellingPrice, etCostPrice;
    private Spinner spinnerCategory, spinnerUnit;
    private AppCompatButton btnCancel, btnUpdate;
    private ImageView ivScanBarcode, ivScanExpiry;
    private TextView tvModalTitle;
    /**
     * Replaced each time openInventoryConfirm shows a dialog; the two dialog scanner launchers
     * discard their result while this is still null.
     */
    private ToInventoryDialog.Handle activeDialogHandle;

    // Array categories: placeholder + categories từ CategoryMapper.
    private final String[] categories = buildCategoriesWithPlaceholder();

    /**
     * Spinner positions equal array indexes, so selectSpinnerValue can pass an indexOf result
     * straight to setSelection; a unit not in this list leaves the current selection unchanged.
     */
    private final String[] units = {"Can", "Pouch", "Bottle", "Box", "Piece"};

    /**
     * Starts at 1, is replaced by EXTRA_QUANTITY (default 1) or by a matched entity's quantity,
     * and becomes the dialog's starting quantity.
     */
    private int currentQuantity = 1;

    private static String[] buildCategoriesWithPlaceholder() {
        // Index 0 holds the placeholder, so every real category sits one slot later than in
        // CategoryMapper.CATEGORIES. With 7 mapped categories the spinner holds 8 entries.
        String[] result = new String[CategoryMapper.CATEGORIES.length + 1];
        result[0] = CATEGORY_PLACEHOLDER;
        System.arraycopy(CategoryMapper.CATEGORIES, 0, result, 1, CategoryMapper.CATEGORIES.length);
        return result;
    }

    // ── Activity Result Launchers ────────────────────────────────────────────

    private final ActivityResultLauncher<Intent> scannerLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled scan or one that returns no data leaves the form as it is.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                String code = result.getData().getStringExtra("extra_scanned_code");
                if (code != null) {
                    // The code is written into the field before the lookup starts, so it stays
                    // visible even if both lookups find nothing or fail.
                    etBarcode.setText(code);
                    // Gọi lookup để auto fill thông tin sản phẩm.
                    lookupBarcode(code);
                }
            }
        });

    /**
     * Fills the main form's expiry field; the launcher below handles the same scanner result but
     * sends it to the open dialog instead.
     */
    private final ActivityResultLauncher<Intent> expiryScannerLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                String expiry = result.getData().getStringExtra("extra_expiry_text");
                if (expiry != null) {
                    etExpiryDate.setText(expiry);
                    // The toast asks the user to check the detected text against the package
                    // before relying on it.
                    Toast.makeText(this, "Detected \"" + expiry + "\" - please check it against the package", Toast.LENGTH_LONG).show();
                }
            }
        });

    /**
     * Used only from the dialog's scan button, so the result goes to the dialog through
     * activeDialogHandle and not to etExpiryDate.
     */
    private final ActivityResultLauncher<Intent> dialogExpiryScannerLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                String expiry = result.getData().getStringExtra("extra_expiry_text");
                if (expiry != null && activeDialogHandle != null) {
                    activeDialogHandle.setExpiry(expiry);
                    Toast.makeText(this, "Detected \"" + expiry + "\" - please check it against the package", Toast.LENGTH_LONG).show();
                }
            }
        });

    /**
     * Reads "extra_name_text" rather than the expiry key and pushes the detected name into the
     * dialog's name field.
     */
    private final ActivityResultLauncher<Intent> dialogNameScannerLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                String name = result.getData().getStringExtra("extra_name_text");
                if (name != null && activeDialogHandle != null) {
                    activeDialogHandle.setName(name);
                    Toast.makeText(this, "Detected \"" + name + "\" - please check it against the package", Toast.LENGTH_LONG).show();
                }
            }
        });

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);

        EdgeInsets.applyToTopBar(this, R.id.scrollContainer);

        tvModalTitle = findViewById(R.id.tvModalTitle);
        etProductName  = findViewById(R.id.etProductName);
        etBarcode      = findViewById(R.id.etBarcode);
        etExpiryDate   = findViewById(R.id.etExpiryDate);
        etSellingPrice = findViewById(R.id.etSellingPrice);
        etCostPrice    = findViewById(R.id.etCostPrice);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerUnit    = findViewById(R.id.spinnerUnit);
        btnCancel      = findViewById(R.id.btnCancel);
        btnUpdate      = findViewById(R.id.btnUpdate);
        ivScanBarcode  = findViewById(R.id.ivScanBarcode);
        ivScanExpiry   = findViewById(R.id.ivScanExpiry);

        // The adapters are built from the same arrays that selectSpinnerValue searches, which
        // keeps spinner positions and array indexes in step.
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_dropdown_item, categories);
        spinnerCategory.setAdapter(catAdapter);

        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_dropdown_item, units);
        spinnerUnit.setAdapter(unitAdapter);

        // Back and Cancel both close the screen without saving anything.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnCancel.setOnClickListener(v -> finish());
        // Update does not save directly; saving happens only after the user confirms in
        // ToInventoryDialog.
        btnUpdate.setOnClickListener(v -> openInventoryConfirm());

        ivScanBarcode.setOnClickListener(v ->
            scannerLauncher.launch(new Intent(this, BarcodeScannerActivity.class)));
        ivScanExpiry.setOnClickListener(v ->
            expiryScannerLauncher.launch(new Intent(this, ExpiryScannerActivity.class)));

        // A name extra selects the full pre-fill path; a barcode on its own selects the lookup
        // path; with neither, the form opens empty at its defaults.
        String intentBarcode = getIntent().getStringExtra(EXTRA_BARCODE);
        String intentName = getIntent().getStringExtra(EXTRA_NAME);

        if (intentName != null) {
            // Mode cũ: nhận đủ product data từ caller.
            etProductName.setText(intentName);
            etBarcode.setText(intentBarcode != null ? intentBarcode : "");
            // A missing or unknown category keeps the placeholder at index 0 selected, which
            // openInventoryConfirm rejects until the user picks a real one.
            selectSpinnerValue(spinnerCategory, categories, getIntent().getStringExtra(EXTRA_CATEGORY));
            String price = getIntent().getStringExtra(EXTRA_PRICE);
            if (price != null) etSellingPrice.setText(price);
            String expiry = getIntent().getStringExtra(EXTRA_EXPIRY);
            if (expiry != null) etExpiryDate.setText(expiry);
            currentQuantity = getIntent().getIntExtra(EXTRA_QUANTITY, 1);
            selectSpinnerValue(spinnerUnit, units, getIntent().getStringExtra(EXTRA_UNIT));
            String costPrice = getIntent().getStringExtra(EXTRA_COST_PRICE);
            if (costPrice != null) etCostPrice.setText(costPrice);
        } else if (intentBarcode != null) {
            // Mode mới: chỉ có barcode → lookup trước, sau đó fallback external API nếu chưa có DB.
            etBarcode.setText(intentBarcode);
            // The fields are cleared before the asynchronous lookup, so only values from a
            // successful lookup appear.
            etProductName.setText("");
            etSellingPrice.setText("");
            etCostPrice.setText("");
            lookupBarcode(intentBarcode);
        }
    }

    // ── Barcode lookup ───────────────────────────────────────────────────────

    private void lookupBarcode(String barcode) {
        PantryGoApiClient.findProductByBarcode(barcode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity p) {
                // A backend match overwrites every form field, including currentQuantity, and
                // switches the title to "Add Stock".
                applyEntity(p);
                tvModalTitle.setText("Add Stock");
                Toast.makeText(EditProductActivity.this, "Matched existing item: " + p.name, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNotFound() {
                // With no backend match the title becomes "New Item" and the external
                // ProductLookupService is tried as a second stage.
                tvModalTitle.setText("New Item");
                Toast.makeText(EditProductActivity.this, "Looking up product online…", Toast.LENGTH_SHORT).show();

                ProductLookupService.lookup(barcode, new ProductLookupService.Callback() {
                    @Override
                    public void onFound(ProductLookupService.ProductInfo info) {
                        // Auto-fill những gì lấy được từ API.
                        etProductName.setText(info.name);

                        // Auto-extract category.
                        String matchedCategory = CategoryMapper.mapToKnownCategory(
                            info.category, info.name);
                        // mapToKnownCategory returns null when nothing maps, and in that case the
                        // category spinner is left as it was.
                        if (matchedCategory != null) {
                            selectSpinnerValue(spinnerCategory, categories, matchedCategory);
                        }

                        // Price + quantity không auto-fill.
                        // User phải nhập thủ công.

                        Toast.makeText(EditProductActivity.this,
                            "Auto-filled from " + info.source +
                                (info.brand.isEmpty() ? "" : " (" + info.brand + ")") +
                                "\nCategory: " + (info.category.isEmpty() ? "none returned" : info.category) +
                                (matchedCategory != null ? " -> " + matchedCategory : " (no match)"),
                            Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNotFound() {
                        Toast.makeText(EditProductActivity.this,
                            "Not found online. Enter the details manually.",
                            Toast.LENGTH_LONG).show();
                    }

                    // The exception itself is not shown; the user sees only a connection message
                    // and can still type the details by hand.
                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(EditProductActivity.this,
                            "Couldn't reach the product lookup. Check your connection.",
                            Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String message) {
                // The backend's message is shown as it is, and the external lookup is not tried on
                // this path.
                Toast.makeText(EditProductActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void applyEntity(ProductEntity p) {
        etProductName.setText(p.name);
        etExpiryDate.setText(p.expiryDate);
        etSellingPrice.setText(p.sellingPrice);
        etCostPrice.setText(p.costPrice);
        selectSpinnerValue(spinnerCategory, categories, p.category);
        selectSpinnerValue(spinnerUnit, units, p.unit);
        // The dialog will open with the stored quantity of the matched item instead of the default
        // 1.
        currentQuantity = p.quantity;
    }

    /**
     * The match is exact and case-sensitive through equals. For example, "Box" in units is found
     * at index 3 and selected, while "box", null or an empty string leave the spinner unchanged.
     */
    private void selectSpinnerValue(Spinner spinner, String[] arr, String value) {
        if (value == null || value.isEmpty()) return;
        int i = Arrays.asList(arr).indexOf(value);
        if (i >= 0) spinner.setSelection(i);
    }

    // ── Open ToInventoryDialog ───────────────────────────────────────────

    private void openInventoryConfirm() {
        // Name and barcode are trimmed, so input made only of spaces counts as empty and fails the
        // checks below.
        String name = etProductName.getText().toString().trim();
        String barcode = etBarcode.getText().toString().trim();
        String category = (String) spinnerCategory.getSelectedItem();

        // Validate
        if (name.isEmpty()) {
            Toast.makeText(this, "Product name is required", Toast.LENGTH_SHORT).show();
            return;
        }
        // The placeholder is recognised by its text, because index 0 holds it in the categories
        // array.
        if (CATEGORY_PLACEHOLDER.equals(category)) {
            Toast.makeText(this, "Please select a category", Toast.LENGTH_SHORT).show();
            return;
        }
        if (barcode.isEmpty()) {
            Toast.makeText(this, "Barcode is required", Toast.LENGTH_SHORT).show();
            return;
        }

        // The batch number is derived from the selected category, and currentQuantity is passed as
        // the dialog's starting quantity.
        ToInventoryDialog.Product product = new ToInventoryDialog.Product(
            barcode,
            name,
            etExpiryDate.getText().toString().trim(),
            category,
            ToInventoryDialog.generateBatchNumber(category),
            currentQuantity,
            etSellingPrice.getText().toString().trim(),
            0,
            "",
            etCostPrice.getText().toString().trim()
        );

        // The handle is kept so that the dialog scanner launchers can write scan results into this
        // specific dialog.
        activeDialogHandle = ToInventoryDialog.show(this, product, new ToInventoryDialog.Listener() {
            @Override
            public void onScanExpiryClicked() {
                Intent intent = new Intent(EditProductActivity.this, ExpiryScannerActivity.class);
                dialogExpiryScannerLauncher.launch(intent);
            }

            @Override
            public void onScanNameClicked() {
                Intent intent = new Intent(EditProductActivity.this, ProductNameScannerActivity.class);
                dialogNameScannerLauncher.launch(intent);
            }

            @Override
            public void onConfirm(String finalBarcode, String finalLocation, int finalQty,
                                  String finalName, String finalCategory, String finalExpiry,
                                  String finalSellingPrice, String finalCostPrice) {
                // The values confirmed in the dialog, which the user may have edited there, are
                // what get saved, not the form fields.
                saveProduct(finalBarcode, finalLocation, finalQty, finalName, finalCategory,
                    finalExpiry, finalSellingPrice, finalCostPrice);
            }
        });
    }

    // ── Save to inventory ───────────────────────────────────────────

    /**
     * Saves the confirmed values via PantryGoApiClient.saveProduct and closes the screen on success.
     * The unit comes from the unit spinner.
     */
    private void saveProduct(String barcode, String location, int quantity,
                             String name, String category, String expiryDate,
                             String sellingPrice, String costPrice) {
        // The dialog returns no unit, so the unit is read from the spinner at the moment of
        // saving.
        ProductEntity entity = new ProductEntity(
            barcode,
            name,
            category,
            (String) spinnerUnit.getSelectedItem(),
            sellingPrice,
            costPrice,
            0,
            expiryDate,
            location,
            quantity,
            null
        );

        PantryGoApiClient.saveProduct(entity, new PantryGoApiClient.ProductSaveCallback() {
            @Override
            public void onSuccess(String batchNumber, int savedQuantity) {
                // The toast reports the quantity that was requested, not the savedQuantity the
                // callback receives, and the batchNumber is not shown.
                Toast.makeText(EditProductActivity.this,
                    name + " saved to " + location + " (qty: " + quantity + ")",
                    Toast.LENGTH_SHORT).show();
                // The screen closes only on success; after a failure it stays open so the user can
                // press Update again.
                finish();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(EditProductActivity.this,
                    "Couldn't save to inventory: " + message,
                    Toast.LENGTH_LONG).show();
            }
        });
    }
}
