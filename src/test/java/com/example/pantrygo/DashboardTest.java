/*
 * Checks the Dashboard's figures from seeded products and sales, and that its inventory alert
 * pop-up is shown once per process. Dates in the seed are relative to today, so the expiry and
 * sales windows hold on any day. The static shown-flag is reset by reflection, the screen is
 * started, and the test polls until the asynchronous figures arrive. A second Dashboard must reuse
 * the first pop-up rather than show a new one.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;

/** JOBS 7: the Dashboard's figures from the server, and its once-per-process alert pop-up. */
public class DashboardTest extends AppTest {

    @Test
    public void showsTheStoresFiguresAndTheAlertPopUpOnce() throws Exception {
        LocalDate today = LocalDate.now();
        // Old Bread expired yesterday, Yogurt expires in 5 days and Fresh Milk in 60. Today has
        // two sales of 3 Fresh Milk each (6 × 95 = ₱570.00); the 10 sold 20 days ago must not
        // count toward today.
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\","
                + "\"storeName\":\"Corner Store\"}],"
                + "\"products\":[{\"barcode\":\"4800001\",\"name\":\"Fresh Milk\",\"category\":\"Dairy\","
                + "\"selling_price\":95,\"quantity\":2,\"expiry_date\":\"" + today.plusDays(60) + "\"},"
                + "{\"barcode\":\"4800002\",\"name\":\"Yogurt\",\"category\":\"Dairy\",\"selling_price\":40,"
                + "\"quantity\":4,\"expiry_date\":\"" + today.plusDays(5) + "\"},"
                + "{\"barcode\":\"4800003\",\"name\":\"Old Bread\",\"category\":\"Baking & Mixes\","
                + "\"selling_price\":45,\"quantity\":3,\"expiry_date\":\"" + today.minusDays(1) + "\"}],"
                + "\"sales\":[{\"date\":\"" + today.minusDays(20) + "\",\"items\":[{\"barcode\":\"4800001\",\"quantity\":10}]},"
                + "{\"date\":\"" + today + "\",\"items\":[{\"barcode\":\"4800001\",\"quantity\":3}]},"
                + "{\"date\":\"" + today + "\",\"items\":[{\"barcode\":\"4800001\",\"quantity\":3}]}]}");
        signIn("owner", "secret1");
        // A new process: the pop-up has not been shown yet.
        Field shown = DashboardActivity.class.getDeclaredField("inventoryAlertShownThisSession");
        shown.setAccessible(true);
        shown.set(null, false);

        DashboardActivity dashboard = start(DashboardActivity.class);
        // These three views fill from separate asynchronous answers, so the test waits for all of
        // them before asserting.
        waitFor(() -> text(dashboard, R.id.tvExpiredCount).equals("1")
                && text(dashboard, R.id.tvDashboardTodayRevenue).equals("₱570.00")
                && text(dashboard, R.id.tvSeasonalTitle).contains("on the way"));
        assertEquals("Corner Store", text(dashboard, R.id.tvStoreName));
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US).format(new Date()),
                text(dashboard, R.id.tvDate));
        assertEquals("₱570.00", text(dashboard, R.id.tvTodaySaleStat));
        // Two sales were seeded for today, one per transaction.
        assertEquals("2 transactions", text(dashboard, R.id.tvDashboardTodayTxnCount));
        assertEquals("3", text(dashboard, R.id.tvTotalProductsCount));
        // Only Yogurt counts as expiring soon; Fresh Milk at 60 days does not.
        assertEquals("1", text(dashboard, R.id.tvExpiringSoonCount));
        BarDataSet bars = ((BarChart) dashboard.findViewById(R.id.barChart)).getData().getDataSets().get(0);
        // The bars must add up to today's ₱570 alone, so the sale from 20 days ago adds nothing to
        // the chart.
        float total = 0;
        for (int i = 0; i < bars.getEntryCount(); i++) total += bars.getEntryForIndex(i).getY();
        assertEquals(570f, total, 0.01f);
        // The seasonal title names next month in US English, for example the month after today's.
        String nextMonth = today.plusMonths(1).getMonth().getDisplayName(TextStyle.FULL, Locale.US);
        assertEquals("SEASONAL ALERT - " + nextMonth + " is on the way!", text(dashboard, R.id.tvSeasonalTitle));
        // Fresh Milk is the only product with sales, so it is the one the body recommends.
        assertTrue(text(dashboard, R.id.tvSeasonalBody).contains("Fresh Milk"));

        Dialog popUp = ShadowDialog.getLatestDialog();
        assertTrue(popUp.isShowing());
        assertEquals("1", ((TextView) popUp.findViewById(R.id.tvExpiredStatCount)).getText().toString());
        assertEquals("1", ((TextView) popUp.findViewById(R.id.tvExpiringStatCount)).getText().toString());
        // No seeded product counts as low stock, so that section is hidden.
        assertEquals(View.GONE, popUp.findViewById(R.id.sectionLowStock).getVisibility());
        // Dismissing must leave the shown-flag set for the rest of the process.
        popUp.findViewById(R.id.btnDismissAlert).performClick();

        DashboardActivity again = start(DashboardActivity.class);
        waitFor(() -> text(again, R.id.tvExpiredCount).equals("1"));
        // The same Dialog object proves the second Dashboard opened no new pop-up.
        assertSame(popUp, ShadowDialog.getLatestDialog());
    }
}
