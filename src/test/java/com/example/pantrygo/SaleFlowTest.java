/*
 * Runs a sale from payment to Sale Complete through the real screens. The setup seeds an Admin
 * with a store name and two on-display products, signs in, grants the Bluetooth connect permission
 * and fills the Cart with 2×95 + 1×45.5 = 235.50. payAndOpenReceipt pays 300 and starts the
 * receipt screen from the intent the payment queued. One test checks the receipt, pairs a mocked
 * printer, prints and captures the bytes written to it, then checks Sale Complete. The other
 * checks that without a paired printer, Print goes straight to Sale Complete.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/** JOBS 13-15: payment, receipt, printing and Sale Complete through the real screens. */
public class SaleFlowTest extends AppTest {

    @Before
    public void sellTwoProducts() {
        // Both products are On Display with prices of 95 and 45.5, so the half-peso total of
        // 235.50 exercises the decimal formatting.
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\","
                + "\"role\":\"Admin\",\"storeName\":\"Corner Store\",\"phone\":\"09171234567\"}],"
                + "\"products\":[{\"barcode\":\"4800001\",\"name\":\"Fresh Milk\",\"category\":\"Dairy\","
                + "\"selling_price\":95,\"cost_price\":80,\"quantity\":10,\"location\":\"On Display\","
                + "\"expiry_date\":\"2030-01-05\"},{\"barcode\":\"4800002\",\"name\":\"Bread\","
                + "\"category\":\"Baking & Mixes\",\"selling_price\":45.5,\"cost_price\":30,\"quantity\":5,"
                + "\"location\":\"On Display\",\"expiry_date\":\"2030-01-05\"}]}");
        signIn("owner", "secret1");
        // Granting the permission up front lets the print path list paired devices without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Cart.addOrIncrement("4800001", "Fresh Milk", 95, 2);
        Cart.addOrIncrement("4800002", "Bread", 45.5, 1);
    }

    /** Pays 300 for 235.50 and returns the receipt screen the payment opened. */
    private ReceiptActivity payAndOpenReceipt() {
        PaymentActivity payment = start(PaymentActivity.class);
        ((EditText) payment.findViewById(R.id.etAmountReceived)).setText("300");
        // Change is worked out as the amount is typed: 300 − 235.50 = 64.50.
        assertEquals("₱64.50", text(payment, R.id.tvChange));
        click(payment, R.id.btnConfirmPayment);
        Intent[] receipt = new Intent[1];
        // Confirming the payment is asynchronous, so the test waits for whatever start it queues.
        waitFor(() -> (receipt[0] = nextStarted()) != null);
        ReceiptActivity activity = start(ReceiptActivity.class, receipt[0]);
        // The store name loads asynchronously; once it is shown, the receipt is taken as filled
        // in.
        waitFor(() -> text(activity, R.id.tvReceiptStoreName).equals("Corner Store"));
        return activity;
    }

    @Test
    public void paymentShowsTheServersSaleAndPrintingSendsTheReceipt() throws Exception {
        ReceiptActivity receipt = payAndOpenReceipt();
        assertEquals("₱235.50", text(receipt, R.id.tvReceiptTotal));
        assertEquals("₱64.50", text(receipt, R.id.tvReceiptChange));
        LinearLayout lines = receipt.findViewById(R.id.receiptLineItemsContainer);
        assertEquals(2, lines.getChildCount());
        // Each line shows the unit price times the quantity and the line total: 95 × 2 = 190.
        assertEquals("₱95.00 × 2", text(lines.getChildAt(0), R.id.tvReceiptLineDetail));
        assertEquals("₱190.00", text(lines.getChildAt(0), R.id.tvReceiptLineTotal));
        // The Cart is emptied once the sale is recorded.
        assertTrue(Cart.getItems().isEmpty());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter whose only bonded device is the mocked printer makes it the single
        // printing choice.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("POS-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // A background thread drains the sink while the app writes to it. read returns -1 at the
        // end, which stops the loop, and any exception simply ends it.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) printed.write(buffer, 0, n);
            } catch (Exception ignored) {
            }
        });
        reader.start();

        click(receipt, R.id.btnPrintReceipt);
        // Print shows a device chooser; item 0 is the single bonded printer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent[] done = new Intent[1];
        // The next start is taken as the end of printing; waiting for it gives the reader thread
        // time to collect the bytes.
        waitFor(() -> (done[0] = nextStarted()) != null);
        // Decoded as US-ASCII, the printed text uses P and x where the screen uses ₱ and ×.
        String bytes = new String(printed.toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(bytes, bytes.contains("Corner Store") && bytes.contains("Fresh Milk")
                && bytes.contains("P95.00 x 2") && bytes.contains("P235.50"));

        assertEquals(SaleCompleteActivity.class.getName(), done[0].getComponent().getClassName());
        SaleCompleteActivity complete = start(SaleCompleteActivity.class, done[0]);
        assertEquals("₱235.50", text(complete, R.id.tvSaleCompleteTotal));
        assertTrue(Cart.getItems().isEmpty());
    }

    @Test
    public void withoutAPairedPrinterPrintingSkipsToSaleComplete() {
        // No device is bonded in this test, so no chooser appears and Print moves straight on.
        ReceiptActivity receipt = payAndOpenReceipt();
        click(receipt, R.id.btnPrintReceipt);
        assertEquals(SaleCompleteActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
