/*
 * Tests the three report screens against seeded sales. USERS holds the owner, a Clerk and a
 * Stockroom user, plus four products; sale builds one single-item sale dated a number of days
 * back, and sales seeds those sales and signs in as the owner. The tests work out revenue and
 * comparison figures, product and weekday rankings, the short-history empty states, next month's
 * stock forecast, and which roles each screen turns away. Every date comes from the run date, so
 * the expected figures hold on any day.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

/** Jobs 24-26: sales reports, smart insights and seasonal predictions over the server's sales. */
public class ReportScreensTest extends AppTest {

    /**
     * The constant ends in the middle of the seed object; sales wraps it in braces and appends the
     * sales array. Product prices are 95, 45, 10 and 30.
     */
    private static final String USERS = "\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\"},"
            + "{\"email\":\"clerk@shop.test\",\"username\":\"clerk\",\"password\":\"secret1\",\"role\":\"Clerk\"},"
            + "{\"email\":\"stock@shop.test\",\"username\":\"stock\",\"password\":\"secret1\",\"role\":\"Stockroom\"}],"
            + "\"products\":[{\"barcode\":\"1\",\"name\":\"Fresh Milk\",\"category\":\"Dairy\",\"unit\":\"pcs\",\"selling_price\":95,\"quantity\":1},"
            + "{\"barcode\":\"2\",\"name\":\"Bread\",\"category\":\"Baking & Mixes\",\"unit\":\"pcs\",\"selling_price\":45,\"quantity\":1},"
            + "{\"barcode\":\"3\",\"name\":\"Eggs\",\"category\":\"Dairy\",\"unit\":\"pcs\",\"selling_price\":10,\"quantity\":1},"
            + "{\"barcode\":\"4\",\"name\":\"Soap\",\"category\":\"Other\",\"unit\":\"pcs\",\"selling_price\":30,\"quantity\":5}]";

    /**
     * The date is written as yyyy-MM-dd followed by the given time, and each sale carries a single
     * item.
     */
    private static String sale(int daysAgo, String time, String barcode, int quantity) {
        return "{\"date\":\"" + LocalDate.now().minusDays(daysAgo) + " " + time + "\",\"items\":[{\"barcode\":\""
                + barcode + "\",\"quantity\":" + quantity + "}]}";
    }

    /**
     * With no arguments the sales array is empty, but the owner is still signed in.
     */
    private static void sales(String... sales) {
        seed("{" + USERS + ",\"sales\":[" + String.join(",", sales) + "]}");
        signIn("owner", "secret1");
    }

    /**
     * Reads a text view by id inside the index-th row of the container.
     */
    private static String rowText(LinearLayout container, int index, int id) {
        return text(container.getChildAt(index), id);
    }

    @Test
    public void salesReportsShowTodayAgainstYesterday() {
        // Today's revenue is 2×95 + 45 = 235 over two sales; yesterday's is 95. The average is
        // 235/2 = 117.5, shown as ₱118, and the change is (235−95)/95 ≈ 147%. The early times keep
        // both of today's sales before the moment the test runs.
        sales(sale(1, "09:00", "1", 1), sale(0, "00:10", "1", 2), sale(0, "00:20", "2", 1));
        SalesReportsActivity screen = start(SalesReportsActivity.class);
        waitFor(() -> text(screen, R.id.tvRevenue).equals("₱235.00"));
        assertEquals("2", text(screen, R.id.tvTransactionCount));
        assertEquals("₱118", text(screen, R.id.tvAvgSale));
        assertEquals("+147% vs yesterday", text(screen, R.id.tvRevenueChange));
        assertEquals(View.GONE, screen.findViewById(R.id.tvTrendEmptyState).getVisibility());
        LinearLayout top = screen.findViewById(R.id.containerTopProducts);
        // The top product counts today's units only, so Fresh Milk shows 2 pcs and not 3.
        assertEquals("Fresh Milk", rowText(top, 0, R.id.tvProductName));
        assertEquals("2 pcs", rowText(top, 0, R.id.tvQuantity));
        LinearLayout recent = screen.findViewById(R.id.containerRecentTransactions);
        // Recent transactions lists all three sales, yesterday's included, with the 00:20 Bread
        // sale first as the latest.
        waitFor(() -> recent.getChildCount() == 3);
        assertEquals("₱45.00", rowText(recent, 0, R.id.tvAmount));

        // The monthly period changes both the comparison wording and the trend title.
        click(screen, R.id.btnPeriodMonthly);
        waitFor(() -> text(screen, R.id.tvRevenueChange).endsWith("vs last month"));
        assertEquals("This Month's Revenue Trend", text(screen, R.id.tvTrendTitle));
    }

    @Test
    public void smartInsightsRankProductsAndWeekdays() {
        // Fresh Milk sells 1 + 5 = 6 pcs and ranks first of the two products that sold. Eggs,
        // never sold, heads the slow list. Today's sale of five is expected to make today the
        // busiest weekday.
        sales(sale(20, "10:00", "1", 1), sale(3, "10:00", "2", 1), sale(0, "00:10", "1", 5));
        SmartInsightsActivity screen = start(SmartInsightsActivity.class);
        LinearLayout fast = screen.findViewById(R.id.containerFastMoving);
        LinearLayout slow = screen.findViewById(R.id.containerSlowMoving);
        // Short weekday names in US English, matching what the screen shows.
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
        waitFor(() -> fast.getChildCount() == 2 && text(screen, R.id.tvBusiestDay).equals(today));
        assertEquals("Fresh Milk", rowText(fast, 0, R.id.tvVelocityName));
        assertEquals("6 pcs sold", rowText(fast, 0, R.id.tvVelocityQty));
        assertEquals("Eggs", rowText(slow, 0, R.id.tvVelocityName));
        assertEquals(View.GONE, screen.findViewById(R.id.tvWeekdayEmptyState).getVisibility());
    }

    @Test
    public void smartInsightsSayWhenHistoryIsShort() {
        // A single sale from two days ago is too little history: the busiest day shows —, both
        // empty states appear and the chart is hidden.
        sales(sale(2, "10:00", "1", 1));
        SmartInsightsActivity screen = start(SmartInsightsActivity.class);
        waitFor(() -> text(screen, R.id.tvBusiestDay).equals("—"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvWeekdayEmptyState).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvFastMovingEmptyState).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.weekdayChart).getVisibility());
    }

    @Test
    public void seasonalPredictionsRecommendStockAndForecastNextMonth() {
        // Quantities of 30, 20, 10 and 1 make the top three Fresh Milk, Bread and Eggs in that
        // order, and Soap is left out of both the text and the list.
        sales(sale(20, "10:00", "1", 30), sale(10, "10:00", "2", 20), sale(5, "10:00", "3", 10), sale(1, "10:00", "4", 1));
        SeasonalPredictionsActivity screen = start(SeasonalPredictionsActivity.class);
        String month = YearMonth.now().plusMonths(1).getMonth().getDisplayName(TextStyle.FULL, Locale.US);
        waitFor(() -> text(screen, R.id.tvSeasonalTitle).equals("SEASONAL ALERT - " + month + " is on the way!"));
        assertEquals("Based on your store's own sales trends, stock up on Fresh Milk, Bread and Eggs for "
                + month + ".", text(screen, R.id.tvSeasonalBody));
        RecyclerView list = screen.findViewById(R.id.rvRecommendedStock);
        waitFor(() -> list.getChildCount() == 3);
        String quantity = text(list.getChildAt(0), R.id.tvStockQuantity);
        // Only the +N pcs format is pinned, not the forecast number itself.
        assertTrue(quantity, quantity.matches("\\+\\d+ pcs"));

        BarChart chart = screen.findViewById(R.id.barChartPredicted);
        waitFor(() -> chart.getData() != null);
        // One bar per month of history, then next month's forecast.
        int months = YearMonth.now().getMonthValue() == LocalDate.now().minusDays(20).getMonthValue() ? 1 : 2;
        assertEquals(months + 1, chart.getData().getEntryCount());
    }

    @Test
    public void rolesAreTurnedAwayFromScreensNotTheirs() {
        // Seeds the users with no sales; the role sign-ins below replace the owner's session.
        sales();
        signIn("stock", "secret1");
        // Stockroom is refused the Cart and Sales Reports; the Clerk is refused Inventory, Smart
        // Insights and Seasonal Predictions.
        assertTrue(finished(CartActivity.class) && finished(SalesReportsActivity.class));
        signIn("clerk", "secret1");
        assertTrue(finished(InventoryActivity.class) && finished(SmartInsightsActivity.class)
                && finished(SeasonalPredictionsActivity.class));
    }

    /** Created only: a screen that finishes in onCreate gets no further lifecycle calls. */
    private static boolean finished(Class<? extends Activity> type) {
        // Only create is run, so isFinishing reflects a finish() called during onCreate.
        return Robolectric.buildActivity(type).create().get().isFinishing();
    }
}
