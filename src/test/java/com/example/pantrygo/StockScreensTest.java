/*
 * Checks the stock screens against one seed built in stock() from JSON strings made by batch(),
 * then signed in as owner. It covers three screens: InventoryActivity's per-location category
 * counts, its search with the move-to-display dialog and expiry filter; CategoryDetailActivity's
 * warning when a later batch is moved ahead of an earlier one; and the batch badge dialog. Dates
 * are relative to today, so SOON and LATER always expire before the 60-day display batch and the
 * chips are always expired. The tall h1000dp screen keeps every row read by getChildAt laid out as
 * a RecyclerView child.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

/** Jobs 19-21: inventory search, category detail with the move to display, and the batch list. */
@Config(qualifiers = "h1000dp")
public class StockScreensTest extends AppTest {

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd, so these strings can be matched verbatim in the
     * texts the screens show.
     */
    private static final String SOON = LocalDate.now().plusDays(10).toString();
    private static final String LATER = LocalDate.now().plusDays(40).toString();

    /**
     * Builds one batch as JSON by plain concatenation, with unit pcs and selling price 95 fixed
     * for every batch. The arguments go in unescaped, so they must not contain quotes.
     */
    private static String batch(String barcode, String name, String category, String number, int left,
                                String location, String expiry) {
        return "{\"barcode\":\"" + barcode + "\",\"name\":\"" + name + "\",\"category\":\"" + category
                + "\",\"unit\":\"pcs\",\"selling_price\":95,\"quantity\":" + left + ",\"location\":\"" + location
                + "\",\"expiry_date\":\"" + expiry + "\",\"batch_number\":\"" + number + "\"}";
    }

    /** Fresh Milk: 10 on display and two stockroom batches, the earlier one first; expired chips on display. */
    @Before
    public void stock() {
        // All three milk batches share barcode 4800001, which is why the badge test sees them as
        // one product with 3 batches.
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\"}],"
                + "\"products\":[" + batch("4800001", "Fresh Milk", "Dairy", "DAIR-00001", 10, "On Display", LocalDate.now().plusDays(60).toString())
                + "," + batch("4800001", "Fresh Milk", "Dairy", "DAIR-00002", 6, "Stockroom", SOON)
                + "," + batch("4800001", "Fresh Milk", "Dairy", "DAIR-00003", 4, "Stockroom", LATER)
                + "," + batch("4800002", "Chips", "Snacks", "SNAC-00001", 3, "On Display", LocalDate.now().minusDays(2).toString())
                + "]}");
        signIn("owner", "secret1");
    }

    private static RecyclerView list(android.app.Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * The index counts laid-out children of the RecyclerView, not adapter positions, so it relies
     * on every row being on screen.
     */
    private static String rowText(RecyclerView list, int index, int id) {
        return text(list.getChildAt(index), id);
    }

    @Test
    public void inventoryCountsAndSearchMovesStockroomResultsToDisplay() {
        InventoryActivity screen = start(InventoryActivity.class);
        // On display, Dairy holds only the 60-day milk and Snacks only the chips, one item each.
        waitFor(() -> text(screen, R.id.tvCountDairy).equals("1 Items") && text(screen, R.id.tvCountSnacks).equals("1 Items"));
        click(screen, R.id.btnStockroom);
        // In the stockroom, the two milk batches make 2 Items in Dairy, and Snacks drops to 0
        // because the chips are only on display.
        waitFor(() -> text(screen, R.id.tvCountDairy).equals("2 Items") && text(screen, R.id.tvCountSnacks).equals("0 Items"));

        ((EditText) screen.findViewById(R.id.etSearch)).setText("DAIR-0000");
        RecyclerView results = list(screen, R.id.rvSearchResults);
        // DAIR-0000 prefixes all three batch numbers, yet two rows show, so the search keeps the
        // Stockroom location chosen above.
        waitFor(() -> results.getChildCount() == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.categoriesScroll).getVisibility());
        // Row 0 is a stockroom batch, so it offers the move.
        View move = results.getChildAt(0).findViewById(R.id.btnMoveToDisplay);
        assertEquals(View.VISIBLE, move.getVisibility());
        move.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Two plus clicks make the count 3. Moving 3 from the 6-unit SOON batch in row 0 leaves
        // the 3 asserted below.
        dialog.findViewById(R.id.btnMoveQtyPlus).performClick();
        dialog.findViewById(R.id.btnMoveQtyPlus).performClick();
        dialog.findViewById(R.id.btnMoveConfirm).performClick();
        waitFor(() -> results.getChildCount() == 2 && rowText(results, 0, R.id.tvQuantity).equals("Qty: 3 pcs"));

        click(screen, R.id.btnOnDisplay);
        ((EditText) screen.findViewById(R.id.etSearch)).setText("");
        ((Spinner) screen.findViewById(R.id.spinnerExpiryFilter)).setSelection(1);
        // Back on display with an empty search, filter entry 1 leaves only the expired chips and
        // drops the 60-day milk.
        waitFor(() -> results.getChildCount() == 1 && rowText(results, 0, R.id.tvProductName).equals("Chips"));
        // A row already on display has no move button.
        assertEquals(View.GONE, results.getChildAt(0).findViewById(R.id.btnMoveToDisplay).getVisibility());
    }

    @Test
    public void categoryDetailWarnsOfAnEarlierBatchThenMovesAndOpensTheEditor() {
        // The two extras limit the category screen to Dairy in the Stockroom.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailActivity.class)
                .putExtra(CategoryDetailActivity.EXTRA_CATEGORY_NAME, "Dairy")
                .putExtra(CategoryDetailActivity.EXTRA_LOCATION, "Stockroom");
        CategoryDetailActivity screen = start(CategoryDetailActivity.class, intent);
        RecyclerView rows = list(screen, R.id.rvProducts);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("2 Items   |   Stockroom", text(screen, R.id.tvCategorySubtitle));

        // Row 1 is the 4-unit LATER batch; moving it while DAIR-00002 expires sooner brings up the
        // warning before the move dialog.
        rows.getChildAt(1).findViewById(R.id.btnMoveToDisplay).performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(warning).getMessage().toString()
                .contains("Batch #DAIR-00002, expires " + SOON));
        // Accepting the warning opens the move dialog as a separate dialog, hence the wait until
        // the latest dialog changes.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != warning);
        AlertDialog move = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView qty = move.findViewById(R.id.tvMoveQty);
        // After minus the count reads 1. Five plus clicks stop at 4, the units this LATER batch
        // holds.
        move.findViewById(R.id.btnMoveQtyMinus).performClick();
        assertEquals("1", qty.getText().toString());
        for (int i = 0; i < 5; i++) move.findViewById(R.id.btnMoveQtyPlus).performClick();
        assertEquals("4", qty.getText().toString());
        // Confirming 4 units takes them from the 6-unit SOON batch in row 0, which keeps 2, so
        // both rows remain.
        move.findViewById(R.id.btnMoveConfirm).performClick();
        // The server moves the earliest stockroom units first.
        waitFor(() -> rows.getChildCount() == 2 && rowText(rows, 0, R.id.tvQuantity).equals("Qty: 2 pcs"));

        // Tapping a row opens the editor with that batch's price and expiry as string extras; 95
        // is the price batch() gives every row.
        rows.getChildAt(0).performClick();
        Intent editor = nextStarted();
        assertEquals(EditProductActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("95", editor.getStringExtra("extra_price"));
        assertEquals(SOON, editor.getStringExtra("extra_expiry"));
    }

    @Test
    public void batchBadgeListsEveryBatchWithTheOneToSellFirst() {
        // Without a location extra, Dairy shows the three milk batches grouped as one row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailActivity.class)
                .putExtra(CategoryDetailActivity.EXTRA_CATEGORY_NAME, "Dairy");
        CategoryDetailActivity screen = start(CategoryDetailActivity.class, intent);
        RecyclerView rows = list(screen, R.id.rvProducts);
        waitFor(() -> rows.getChildCount() == 1);
        TextView badge = rows.getChildAt(0).findViewById(R.id.tvBatchBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3 batches", badge.getText().toString());
        // The grouped row has no move button, unlike a single stockroom batch.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.btnMoveToDisplay).getVisibility());

        badge.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder shown = new StringBuilder();
        // The dialog's content may arrive after it shows, so the texts are collected afresh on
        // each check until the last batch number appears.
        waitFor(() -> {
            shown.setLength(0);
            collect(dialog.getWindow().getDecorView(), shown);
            return shown.indexOf("DAIR-00003") >= 0;
        });
        // Texts are joined with "|", so this fixes the order: SELL FIRST, then the SOON expiry,
        // then the DAIR-00002 batch line with its quantity split (a newline inside one TextView),
        // then the LATER expiry. The collected text is also the failure message.
        assertTrue(shown.toString(), shown.toString().contains("SELL FIRST|Expires " + SOON
                + "|Batch #: DAIR-00002\nQty: 6  (On display 0 · Stockroom 6)|Expires " + LATER));
    }

    /**
     * Appends every TextView's text followed by "|", depth first; unlike printTexts in StartApp,
     * hidden views are included.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
