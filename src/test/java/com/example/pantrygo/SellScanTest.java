/*
 * Tests Quick Sale and Add to Cart started from the Dashboard's scan dialog, signed in as a Clerk.
 * openScanner taps scan and a card and returns the scanner intent, and scanned hands the Dashboard
 * a result for it. nextScreen reads the plain started queue and skips the scanner entries, so the
 * screen that follows can be checked. The tests cover a quick sale that opens Payment, each
 * refusal by its toast, a quick sale that joins an already open Cart, and leaving Add to Cart with
 * and without anything scanned.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** JOBS 10 and 11: Quick Sale and Add to Cart, from the Dashboard's scan button. */
public class SellScanTest extends AppTest {

    /**
     * Started fresh for each test by the setup, after the Clerk signs in.
     */
    private DashboardActivity dashboard;

    @Before
    public void storeWithShelf() {
        // Fresh Milk has only 2 in stock, Bread costs 45.5, Rice sits in the Stockroom and Eggs
        // has no selling price; each product is set up for one outcome below.
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\"},"
                + "{\"email\":\"clerk@shop.test\",\"username\":\"clerk\",\"password\":\"secret1\",\"role\":\"Clerk\"}],"
                + "\"products\":[{\"barcode\":\"4800001\",\"name\":\"Fresh Milk\",\"selling_price\":95,\"quantity\":2},"
                + "{\"barcode\":\"4800002\",\"name\":\"Bread\",\"selling_price\":45.5,\"quantity\":5},"
                + "{\"barcode\":\"4800003\",\"name\":\"Rice\",\"selling_price\":50,\"quantity\":9,\"location\":\"Stockroom\"},"
                + "{\"barcode\":\"4800004\",\"name\":\"Eggs\",\"quantity\":6}]}");
        signIn("clerk", "secret1");
        dashboard = start(DashboardActivity.class);
    }

    /** Scan button, then the scan dialog's card: the scanner the Dashboard then opens. */
    private Intent openScanner(int card) {
        click(dashboard, R.id.navScan);
        // The card is looked up in the latest dialog, which is the one the scan tap just opened.
        ShadowDialog.getLatestDialog().findViewById(card).performClick();
        return nextScanner();
    }

    /**
     * Checks that the next for-result start is the scanner and returns its intent, so a result can
     * be sent back to it.
     */
    private Intent nextScanner() {
        Intent launch = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScannerActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    /** The next screen the Dashboard started, past the scanners it opened. */
    private Intent nextScreen() {
        // Scanner starts also land in the plain started queue, so they are skipped. The method
        // returns null once no other start is left.
        Intent next;
        do {
            next = shadowOf(dashboard).getNextStartedActivity();
        } while (next != null && BarcodeScannerActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    private void scanned(Intent launch, String barcode) {
        shadowOf(dashboard).receiveResult(launch, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScannerActivity.EXTRA_SCANNED_CODE, barcode));
    }

    /**
     * The toast is waited for because the barcode lookup is asynchronous.
     */
    private void quickSaleRefused(String barcode, String message) {
        scanned(openScanner(R.id.cardQuickSale), barcode);
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void quickSaleOfAProductOnDisplayOpensPayment() {
        scanned(openScanner(R.id.cardQuickSale), "4800001");
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextScreen()) != null);
        assertEquals(PaymentActivity.class.getName(), next[0].getComponent().getClassName());
        // A quick sale puts exactly one item of Fresh Milk in the Cart, so the total is 95.
        assertEquals(1, Cart.getItemCount());
        assertEquals(95, Cart.getTotal(), 0.001);
    }

    @Test
    public void quickSaleRefusesWhatCantBeSoldAndJoinsAnOpenCart() {
        quickSaleRefused("4800003", "Rice is in the Stockroom, not on display yet");
        quickSaleRefused("4800004", "Eggs has no selling price yet - set one in Inventory");
        quickSaleRefused("9999999", "This item isn't in your inventory yet");
        // None of the three refusals adds anything to the Cart.
        assertEquals(0, Cart.getItemCount());

        Cart.addOrIncrement("4800001", "Fresh Milk", 95, 2);
        // With 2 already in the Cart and 2 in stock, one more Fresh Milk would exceed the stock.
        quickSaleRefused("4800001", "Only 2 Fresh Milk left in stock");
        // With a Cart already open, a quick sale of Bread joins it instead of going to Payment,
        // and the Cart screen opens.
        quickSaleRefused("4800002", "Added Bread to your open cart");
        assertEquals(CartActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(2, Cart.getItemCount());
    }

    @Test
    public void addToCartKeepsScanningAndLeavingOpensTheCart() {
        Intent first = openScanner(R.id.cardAddToCart);
        scanned(first, "4800001");
        Intent second = nextScanner();
        // Each new scanner is told to ignore the barcode just read.
        assertEquals("4800001", second.getStringExtra(BarcodeScannerActivity.EXTRA_IGNORE_CODE));
        waitFor(() -> Cart.getItemCount() == 1);
        scanned(second, "4800002");
        Intent third = nextScanner();
        // Each scan adds one line: 95 + 45.5 = 140.5.
        waitFor(() -> Cart.getItemCount() == 2);

        // Cancelling the scanner ends Add to Cart and, since items were scanned, opens the Cart.
        shadowOf(dashboard).receiveResult(third, Activity.RESULT_CANCELED, null);
        assertEquals(CartActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(140.5, Cart.getTotal(), 0.001);
    }

    @Test
    public void leavingAddToCartOpensTheCartOnlyWhenSomethingWasScanned() {
        shadowOf(dashboard).receiveResult(openScanner(R.id.cardAddToCart), Activity.RESULT_CANCELED, null);
        // Cancelling before any scan opens no screen at all.
        assertNull(nextScreen());

        // Backing out while the first lookup is still on its way.
        scanned(openScanner(R.id.cardAddToCart), "4800002");
        // The Cart still opens, and the Bread lookup that was in flight still lands as one item.
        shadowOf(dashboard).receiveResult(nextScanner(), Activity.RESULT_CANCELED, null);
        assertEquals(CartActivity.class.getName(), nextScreen().getComponent().getClassName());
        waitFor(() -> Cart.getItemCount() == 1);
    }
}
