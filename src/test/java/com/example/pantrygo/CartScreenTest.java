/*
 * Checks the cart screen from scan to checkout. The scan helper skips the scanner activity and
 * hands the code straight back as its result. Stock in the Stockroom is refused, repeated scans
 * add to one row, the row's buttons change its quantity and totals, and Checkout opens payment
 * only when the cart has items.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the cart filled by scans, changed by its buttons, and checked out. */
public class CartScreenTest extends AppTest {

    /**
     * Fakes an OK scanner result, so the cart goes on as if the camera had read the code.
     */
    private static void scan(CartActivity cart, String barcode) {
        click(cart, R.id.btnAddProduct);
        Intent scanner = shadowOf(cart).getNextStartedActivityForResult().intent;
        shadowOf(cart).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScannerActivity.EXTRA_SCANNED_CODE, barcode));
    }

    @Test
    public void scansFillTheCartAndItsButtonsChangeIt() {
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\"}],"
                + "\"products\":[{\"barcode\":\"4800001\",\"name\":\"Fresh Milk\",\"selling_price\":95,\"quantity\":10},"
                + "{\"barcode\":\"4800002\",\"name\":\"Rice\",\"selling_price\":50,\"quantity\":5,\"location\":\"Stockroom\"}]}");
        signIn("owner", "secret1");
        CartActivity cart = start(CartActivity.class);
        // With an empty cart, Checkout only shows a toast.
        click(cart, R.id.btnCheckout);
        assertEquals("Add a product first", ShadowToast.getTextOfLatestToast());

        // Rice's location is Stockroom, so it is refused with a toast and never added.
        scan(cart, "4800002");
        waitFor(() -> "Rice is in the Stockroom, not on display yet".equals(ShadowToast.getTextOfLatestToast()));
        scan(cart, "4800001");
        waitFor(() -> text(cart, R.id.tvCartTitle).equals("CART (1 items)"));
        // A second scan of Fresh Milk raises that row to quantity 2, not a second row: 2 × 95 =
        // ₱190.00.
        scan(cart, "4800001");
        waitFor(() -> text(cart, R.id.tvCartTotal).equals("₱190.00"));

        RecyclerView list = cart.findViewById(R.id.rvCartItems);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // Three presses from quantity 2 reach 1 and stay there (2, 1, 1, 1), so the total is
        // ₱95.00.
        for (int i = 0; i < 3; i++) row.findViewById(R.id.btnCartQtyMinus).performClick();
        assertEquals("₱95.00", text(cart, R.id.tvCartTotal));
        // Plus brings the row back to 2: 2 × 95 = ₱190.00.
        row.findViewById(R.id.btnCartQtyPlus).performClick();
        assertEquals("₱190.00", text(cart, R.id.tvCartSubtotal));

        click(cart, R.id.btnCheckout);
        assertEquals(PaymentActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Removing the only row leaves zero items and shows the empty-state view.
        row.findViewById(R.id.btnCartRemove).performClick();
        assertEquals("CART (0 items)", text(cart, R.id.tvCartTitle));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvCartEmptyState).getVisibility());
    }
}
