/*
 * Checks the scanner's two buttons as the cart uses them: Close cancels, and Enter Manually
 * returns OK with a flag, so the cart asks for the code itself. scanFromCart takes the intent the
 * cart started for a result, starts the scanner with it, presses a button, and hands the scanner's
 * result code and intent back to the cart, the way the system would.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** JOBS 9: the barcode scanner's Close and Enter Manually, as the cart's Add Product opens it. */
public class BarcodeScannerTest extends AppTest {

    /**
     * Runs before each test. getInstance throws until ML Kit is initialised, so the init provider
     * is set up only when it has not run yet.
     */
    @Before
    public void mlKit() {
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            // The system would create ML Kit's init provider when the app starts.
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.example.pantrygo.mlkitinitprovider");
        }
    }

    /** Opens the scanner from the cart, presses the button and hands its result back to the cart. */
    private static ShadowActivity scanFromCart(CartActivity cart, int button) {
        click(cart, R.id.btnAddProduct);
        // The same intent is used twice: to start the scanner, then to route its result back under
        // the cart's request code.
        Intent launch = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScannerActivity.class.getName(), launch.getComponent().getClassName());
        BarcodeScannerActivity scanner = start(BarcodeScannerActivity.class, launch);
        click(scanner, button);
        // Each button must finish the scanner, not just change what it shows.
        assertTrue(scanner.isFinishing());
        ShadowActivity result = shadowOf(scanner);
        shadowOf(cart).receiveResult(launch, result.getResultCode(), result.getResultIntent());
        return result;
    }

    @Test
    public void closeCancelsAndEnterManuallyAsksTheCallerForABarcode() {
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\"}],"
                + "\"products\":[{\"barcode\":\"4800001\",\"name\":\"Fresh Milk\",\"selling_price\":95,\"quantity\":5}]}");
        signIn("owner", "secret1");
        CartActivity cart = start(CartActivity.class);

        // After Close, the cart must not open the manual-entry prompt.
        assertEquals(Activity.RESULT_CANCELED, scanFromCart(cart, R.id.btnCloseScanner).getResultCode());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After Enter Manually, the cart shows an AlertDialog whose view is an EditText for the
        // code.
        ShadowActivity manual = scanFromCart(cart, R.id.btnEnterManually);
        assertEquals(Activity.RESULT_OK, manual.getResultCode());
        assertTrue(manual.getResultIntent().getBooleanExtra(BarcodeScannerActivity.EXTRA_MANUAL_ENTRY, false));
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("4800001");
        // Submitting the typed code makes the cart look up that product.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lookup answers asynchronously, so the test waits until the item is in the static
        // Cart.
        waitFor(() -> Cart.getItemCount() == 1);
        assertEquals("CART (1 items)", text(cart, R.id.tvCartTitle));
    }
}
