/*
 * Tests the scan action dialog that the Dashboard's scan button opens. The setup seeds one user
 * for each of the Admin, Clerk and Stockroom roles, plus one on-display product. dashboardAs signs
 * in and starts a Dashboard, scanDialog taps scan, and scanWith picks an option, checks that the
 * scanner opened for a result and hands the Dashboard a scanned barcode. One test checks which
 * dialog sections each role sees. The other runs all four options in turn on a single Dashboard,
 * so each step starts from what the step before left behind, notably the Cart.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** JOBS 8: the Dashboard's scan action dialog, its options by role, each opening the scanner in its mode. */
public class ScanActionTest extends AppTest {

    /**
     * The same toast text serves as a negative check for New Item and a positive check for
     * Existing Item.
     */
    private static final String NOT_IN_STORE = "No existing item with this barcode yet - add it as a new item.";

    @Before
    public void store() {
        seed("{\"users\":["
                + "{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\",\"role\":\"Admin\"},"
                + "{\"email\":\"clerk@shop.test\",\"username\":\"clerk\",\"password\":\"secret1\",\"role\":\"Clerk\"},"
                + "{\"email\":\"stock@shop.test\",\"username\":\"stock\",\"password\":\"secret1\",\"role\":\"Stockroom\"}],"
                + "\"products\":[{\"barcode\":\"4800001\",\"name\":\"Fresh Milk\",\"category\":\"Dairy\","
                + "\"selling_price\":95,\"quantity\":10,\"location\":\"On Display\",\"expiry_date\":\"2030-01-05\"}]}");
    }

    private static DashboardActivity dashboardAs(String user) {
        signIn(user, "secret1");
        return start(DashboardActivity.class);
    }

    /**
     * The dialog is read back as the latest alert dialog right after the tap.
     */
    private static AlertDialog scanDialog(DashboardActivity dashboard) {
        click(dashboard, R.id.navScan);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the option, checks that the scanner opened, and hands the Dashboard its scan of the barcode. */
    private static void scanWith(DashboardActivity dashboard, int option, String barcode) {
        AlertDialog dialog = scanDialog(dashboard);
        // performClick returns true only when a click listener ran, so this also proves the option
        // is wired.
        assertTrue(dialog.findViewById(option).performClick());
        // Choosing an option dismisses the dialog before the scanner opens.
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult scanner = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(dashboard).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_scanned_code", barcode));
    }

    /**
     * Drains the started queue until it finds the given type, and returns false once the queue is
     * empty. Starts of other types are discarded along the way.
     */
    private static boolean opened(Class<?> type) {
        for (Intent i; (i = nextStarted()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return true;
        }
        return false;
    }

    private static String dialogName() {
        // Returns an empty string when the latest dialog has no name field, so a wait on the name
        // keeps polling.
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etProductName);
        return name == null ? "" : name.getText().toString();
    }

    @Test
    public void clerksSeeOnlySellingAndStockroomOnlyAddingStock() {
        // A Clerk sees only Sell, Stockroom only Add Stock, and the Admin sees both sections.
        AlertDialog clerk = scanDialog(dashboardAs("clerk"));
        assertEquals(View.VISIBLE, clerk.findViewById(R.id.sectionSell).getVisibility());
        assertEquals(View.GONE, clerk.findViewById(R.id.sectionAddStock).getVisibility());

        AlertDialog stockroom = scanDialog(dashboardAs("stock"));
        assertEquals(View.GONE, stockroom.findViewById(R.id.sectionSell).getVisibility());
        assertEquals(View.VISIBLE, stockroom.findViewById(R.id.sectionAddStock).getVisibility());

        AlertDialog owner = scanDialog(dashboardAs("owner"));
        assertEquals(View.VISIBLE, owner.findViewById(R.id.sectionSell).getVisibility());
        assertEquals(View.VISIBLE, owner.findViewById(R.id.sectionAddStock).getVisibility());
    }

    @Test
    public void eachOptionOpensTheScannerInItsMode() {
        DashboardActivity dashboard = dashboardAs("owner");

        scanWith(dashboard, R.id.cardQuickSale, "4800001");
        // Quick Sale of an on-display product leads to Payment, and the start is found by polling
        // opened.
        waitFor(() -> opened(PaymentActivity.class));

        scanWith(dashboard, R.id.cardAddToCart, "4800001");
        // Add to Cart reopens the scanner at once, passing the barcode just read as the ignore
        // code.
        Intent again = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals("4800001", again.getStringExtra("extra_ignore_code"));
        // The quick sale above already left one of this product in the Cart, so this scan takes it
        // to 2.
        waitFor(() -> Cart.getItems().get(0).quantity == 2);

        // A barcode that isn't in the store yet: found online either way, warned about only in Existing Item.
        scanWith(dashboard, R.id.cardNewItem, "4800100200011");
        // New Item fills its dialog from the online lookup without warning that the barcode is not
        // in the store.
        waitFor(() -> dialogName().equals("Pancit Canton Original"));
        assertFalse(ShadowToast.showedToast(NOT_IN_STORE));
        // The dialog is dismissed so that the isShowing check below can only pass on the next
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        scanWith(dashboard, R.id.cardExistingItem, "4800100200011");
        // Existing Item shows a dialog with the same online name and, unlike New Item, warns with
        // the toast.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && dialogName().equals("Pancit Canton Original"));
        assertTrue(ShadowToast.showedToast(NOT_IN_STORE));
    }
}
