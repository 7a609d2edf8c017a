/*
 * Checks that a barcode unknown to the store, scanned from the Dashboard or the Inventory, is
 * looked up online and prefills the add-stock dialog, and that saving the dialog reaches the batch
 * screen. Each test clicks through to the scanner; startedForResult drains the activity's recorded
 * starts until the scanner's intent appears, scan answers that intent, and addStockDialog polls
 * until the dialog for that barcode is showing. The last test also calls ProductLookupService
 * directly, with the Open Food Facts address moved, to check the order of the two services.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 16: a barcode the store doesn't know is looked up online (Open Food Facts, then UPCitemdb,
 * both replaced by ProductLookupStub) and prefills the add-stock dialog, which saves the batch.
 */
public class AddStockLookupTest extends AppTest {

    // ProductLookupStub's product file: only Open Food Facts knows the first, only UPCitemdb the
    // second, both the third, neither the last.
    private static final String OFF_ONLY = "4800100200011";
    private static final String UPC_ONLY = "4800100300018";
    private static final String BOTH = "4800100200059";
    private static final String NEITHER = "4800100999999";

    /**
     * JUnit runs AppTest's resetServer before this method, so the server is cleared first and this
     * seed survives into the test.
     */
    @Before
    public void owner() {
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\",\"role\":\"Admin\"}]}");
        signIn("owner", "secret1");
    }

    /** Waits until the activity has started one of this type for a result, and returns it. */
    private static Intent startedForResult(Activity activity, Class<?> type) {
        // A one-slot array, because the lambda can only change an effectively final holder.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each call consumes one recorded start, so every poll drains the whole queue and
            // starts of other types are dropped for good.
            for (ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
                    next != null; next = shadowOf(activity).getNextStartedActivityForResult()) {
                // Other starts, such as the Dashboard's notification permission prompt, are skipped.
                if (next.intent.getComponent() != null
                        && type.getName().equals(next.intent.getComponent().getClassName())) found[0] = next.intent;
            }
            // Until the wanted start is seen, waitFor keeps idling the main looper and polling
            // again.
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers the barcode scanner the activity opened with this code. */
    private static void scan(Activity activity, String barcode) {
        // The result is delivered against the very intent the activity started, so it arrives
        // under the request code the activity used.
        shadowOf(activity).receiveResult(startedForResult(activity, BarcodeScannerActivity.class),
                Activity.RESULT_OK, new Intent().putExtra(BarcodeScannerActivity.EXTRA_SCANNED_CODE, barcode));
    }

    /** Waits for the add-stock dialog of this barcode. */
    private static Dialog addStockDialog(String barcode) {
        // The lookup answers asynchronously, so this polls; a dialog without etBarcode, such as
        // the scan menu, gives a null field and is never accepted.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            EditText code = d == null ? null : d.findViewById(R.id.etBarcode);
            return code != null && d.isShowing() && code.getText().toString().equals(barcode);
        });
        // The lambda cannot hand back the dialog, so the latest one is fetched again once the
        // condition held.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Casts to TextView, so it reads both EditText fields and plain labels such as tvCategory.
     */
    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Name, category and size must all come from the Open Food Facts entry for OFF_ONLY.
     */
    @Test
    public void dashboardScanFilledFromOpenFoodFactsSavesTheBatch() {
        DashboardActivity dashboard = start(DashboardActivity.class);
        click(dashboard, R.id.navScan);
        ShadowDialog.getLatestDialog().findViewById(R.id.cardNewItem).performClick();
        scan(dashboard, OFF_ONLY);

        Dialog dialog = addStockDialog(OFF_ONLY);
        assertEquals("Pancit Canton Original", field(dialog, R.id.etProductName));
        assertEquals("Snacks", field(dialog, R.id.tvCategory));
        assertEquals("60 g", field(dialog, R.id.etSize));

        // The save starts BatchAddedActivity for a result rather than running it, so the test
        // takes that intent and starts the screen itself.
        dialog.findViewById(R.id.btnToStockroom).performClick();
        Intent batchAdded = startedForResult(dashboard, BatchAddedActivity.class);
        BatchAddedActivity screen = start(BatchAddedActivity.class, batchAdded);
        // The batch number line is the proof that the prefilled batch was saved.
        assertEquals("Batch #: SNAC-00001", text(screen, R.id.tvBatchNumber));
    }

    /**
     * Open Food Facts has no entry for UPC_ONLY, so a filled name proves the lookup fell through
     * to UPCitemdb.
     */
    @Test
    public void inventoryScanFallsBackToUpcItemDb() {
        InventoryActivity inventory = start(InventoryActivity.class);
        click(inventory, R.id.btnAddProduct);
        ShadowDialog.getLatestDialog().findViewById(R.id.cardNewItem).performClick();
        scan(inventory, UPC_ONLY);

        Dialog dialog = addStockDialog(UPC_ONLY);
        assertEquals("Cola Soft Drink 1.5L", field(dialog, R.id.etProductName));
        assertEquals("Beverages", field(dialog, R.id.tvCategory));
    }

    /**
     * Choosing the existing-item card still opens the add-stock dialog for an unknown code; with
     * no match anywhere, the name stays empty and the category shows "Uncategorized".
     */
    @Test
    public void barcodeUnknownOnlineOpensAnEmptyDialog() {
        DashboardActivity dashboard = start(DashboardActivity.class);
        click(dashboard, R.id.navScan);
        ShadowDialog.getLatestDialog().findViewById(R.id.cardExistingItem).performClick();
        scan(dashboard, NEITHER);

        Dialog dialog = addStockDialog(NEITHER);
        assertEquals("", field(dialog, R.id.etProductName));
        assertEquals("Uncategorized", field(dialog, R.id.tvCategory));
    }

    /**
     * BOTH is known to both services, and the editor shows the Open Food Facts name. With that
     * service unreachable, a UPC_ONLY lookup must end in onError, not onNotFound and not a
     * UPCitemdb answer.
     */
    @Test
    public void editorTakesOpenFoodFactsFirstAndAFailingOpenFoodFactsStopsTheLookup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProductActivity.class)
                .putExtra(EditProductActivity.EXTRA_BARCODE, BOTH);
        EditProductActivity editor = start(EditProductActivity.class, intent);
        waitFor(() -> text(editor, R.id.etProductName).equals("Classic Instant Coffee"));
        assertEquals("Beverages", ((Spinner) editor.findViewById(R.id.spinnerCategory)).getSelectedItem());

        // The old value is kept so the finally block can restore it; the stub servers are static
        // and shared by later tests.
        String offUrl = System.getProperty("pantrygo.openfoodfacts.url");
        System.setProperty("pantrygo.openfoodfacts.url", "http://127.0.0.1:1");
        try {
            String[] outcome = new String[1];
            ProductLookupService.lookup(UPC_ONLY, new ProductLookupService.Callback() {
                public void onFound(ProductLookupService.ProductInfo info) { outcome[0] = "found"; }
                public void onNotFound() { outcome[0] = "not found"; }
                public void onError(Exception e) { outcome[0] = "error"; }
            });
            // waitFor idles the main looper between checks, so a callback posted there gets run.
            waitFor(() -> outcome[0] != null);
            assertEquals("error", outcome[0]);
        } finally {
            System.setProperty("pantrygo.openfoodfacts.url", offUrl);
        }
    }
}
