/*
 * Drives the product editor as a user reaches it: the setup seeds an owner with two products,
 * signs in, opens Inventory, taps the Dairy category, taps its only product row and keeps the
 * editor that tap started. The first test checks that the form arrives prefilled, changes the
 * selling price, answers the dialog that Update shows, and then reads the product back through the
 * API client to confirm the new price and the unchanged quantity. The second test walks the
 * required-field refusals in the order the editor checks them, then feeds a scan result for the
 * other barcode and expects the form to reload with that product.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** JOBS 22: the product editor, opened from a product of a category in the Inventory. */
public class EditProductTest extends AppTest {

    /**
     * Rebuilt in the setup before every test; both helpers act on it, so a test never sees another
     * test's edits.
     */
    private EditProductActivity editor;

    @Before
    public void openFreshMilk() {
        // Only the first product is in Dairy, so the category list should hold exactly one row.
        // The second product, in another category, is the barcode the scan test loads later.
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\"}],"
                + "\"products\":[{\"barcode\":\"4800001\",\"name\":\"Fresh Milk\",\"category\":\"Dairy\",\"unit\":\"Bottle\","
                + "\"selling_price\":95,\"cost_price\":80,\"quantity\":2,\"expiry_date\":\"2030-01-05\"},"
                + "{\"barcode\":\"4800002\",\"name\":\"Bread\",\"category\":\"Baking & Mixes\",\"selling_price\":45,\"quantity\":5}]}");
        signIn("owner", "secret1");
        InventoryActivity inventory = start(InventoryActivity.class);
        click(inventory, R.id.cardCategoryDairy);
        CategoryDetailActivity dairy = start(CategoryDetailActivity.class, nextStarted());
        RecyclerView products = dairy.findViewById(R.id.rvProducts);
        // The list is filled asynchronously, so the test waits for the single row before it
        // touches any child view.
        waitFor(() -> products.getAdapter().getItemCount() == 1);
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt(0) would return null.
        products.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        products.layout(0, 0, 1080, 1920);
        products.getChildAt(0).performClick();
        // Tapping the row only queues an intent; starting the editor from that intent is what
        // loads the chosen product.
        editor = start(EditProductActivity.class, nextStarted());
    }

    /**
     * Replaces the whole text of an EditText on the current editor; it assumes the id belongs to
     * an EditText.
     */
    private void set(int field, String value) {
        ((EditText) editor.findViewById(field)).setText(value);
    }

    /**
     * The toast is read straight after the click, with no wait, so each of these refusals must be
     * shown synchronously, before any network work.
     */
    private void updateRefused(String message) {
        click(editor, R.id.btnUpdate);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefilledFormIsConfirmedAndSaved() {
        assertEquals("Fresh Milk", text(editor, R.id.etProductName));
        assertEquals("4800001", text(editor, R.id.etBarcode));
        // Both spinners should be preselected from the stored product rather than left on their
        // first entry.
        assertEquals("Dairy", ((Spinner) editor.findViewById(R.id.spinnerCategory)).getSelectedItem());
        assertEquals("Bottle", ((Spinner) editor.findViewById(R.id.spinnerUnit)).getSelectedItem());
        assertEquals("2030-01-05", text(editor, R.id.etExpiryDate));

        set(R.id.etSellingPrice, "99");
        // Update does not save at once. It shows a dialog, and choosing On Display there is what
        // lets the editor finish.
        click(editor, R.id.btnUpdate);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOnDisplay).performClick();
        waitFor(editor::isFinishing);
        // The callback runs off the test's control flow, so the AtomicReference carries the
        // product back. Only onFound sets it, so a not-found or error answer leaves it null and
        // the wait below never succeeds.
        AtomicReference<ProductEntity> saved = new AtomicReference<>();
        PantryGoApiClient.findProductByBarcode("4800001", new PantryGoApiClient.ProductCallback() {
            public void onFound(ProductEntity product) { saved.set(product); }
            public void onNotFound() { }
            public void onError(String message) { }
        });
        waitFor(() -> saved.get() != null);
        // The selling price is compared as a string. The quantity is still 2 because only the
        // price was edited.
        assertEquals("99", saved.get().sellingPrice);
        assertEquals(2, saved.get().quantity);
    }

    @Test
    public void nameCategoryAndBarcodeAreRequiredAndAScanFillsTheForm() {
        set(R.id.etProductName, " ");
        // A name that is only a space is refused like an empty one, so the check must trim before
        // testing.
        updateRefused("Product name is required");
        set(R.id.etProductName, "Fresh Milk");
        ((Spinner) editor.findViewById(R.id.spinnerCategory)).setSelection(0);
        // Position 0 of the category spinner counts as no category chosen.
        updateRefused("Please select a category");
        ((Spinner) editor.findViewById(R.id.spinnerCategory)).setSelection(5);
        set(R.id.etBarcode, "");
        // After a real category is picked (position 5) and the barcode is cleared, the barcode
        // check is the only one left to fail.
        updateRefused("Barcode is required");
        // None of the three refusals may get as far as the confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The scan icon starts the scanner for a result, which is why the intent comes from the
        // for-result queue.
        click(editor, R.id.ivScanBarcode);
        Intent scan = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(editor).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScannerActivity.EXTRA_SCANNED_CODE, "4800002"));
        // Loading the scanned product is asynchronous; its name showing up marks the whole form as
        // reloaded.
        waitFor(() -> text(editor, R.id.etProductName).equals("Bread"));
        // After a scan the editor retitles itself Add Stock and shows the scanned product's
        // category, price and barcode.
        assertEquals("Add Stock", text(editor, R.id.tvModalTitle));
        assertEquals("Baking & Mixes", ((Spinner) editor.findViewById(R.id.spinnerCategory)).getSelectedItem());
        assertEquals("45", text(editor, R.id.etSellingPrice));
        assertEquals("4800002", text(editor, R.id.etBarcode));
    }
}
