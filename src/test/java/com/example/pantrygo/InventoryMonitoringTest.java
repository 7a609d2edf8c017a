/*
 * Tests the monitoring screen's Expired, Expiring and Low Stocks tabs against a seeded store. The
 * day helper builds dates relative to the run date, so every product falls in the same window
 * whatever day the test runs. The product helper builds one product's JSON, stock seeds those
 * products under an Admin and signs in, and rows reads the name and badge of each row currently in
 * the list. One test enters through a Dashboard card and switches tabs. The other starts the
 * screen with no extra, which shows Expired, and checks the empty state.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Job 23: the monitoring tabs over the stock the server holds. */
public class InventoryMonitoringTest extends AppTest {

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd; a negative argument gives a day in the past, so
     * day(-3) is three days ago.
     */
    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /**
     * left becomes quantity and stocked becomes stocked_quantity. A null expiry omits the key
     * entirely, so that product has no expiry date. Every product is Dairy at price 50.
     */
    private static String product(String barcode, String name, String expiry, int left, int stocked) {
        return "{\"barcode\":\"" + barcode + "\",\"name\":\"" + name + "\",\"category\":\"Dairy\","
                + "\"selling_price\":50,\"quantity\":" + left + ",\"stocked_quantity\":" + stocked
                + (expiry == null ? "" : ",\"expiry_date\":\"" + expiry + "\"") + "}";
    }

    /** An owner with these products, signed in. */
    private static void stock(String... products) {
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\",\"role\":\"Admin\"}],"
                + "\"products\":[" + String.join(",", products) + "]}");
        signIn("owner", "secret1");
    }

    /** Each row's name and badge, as the list shows them. */
    private static List<String> rows(InventoryMonitoringActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rvMonitoring);
        List<String> rows = new ArrayList<>();
        // A hidden list yields no rows, so an empty tab compares equal to an empty list instead of
        // reporting stale children.
        if (list.getVisibility() != View.VISIBLE) return rows;
        // Only rows that have been laid out as children are read; the few products here all fit on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvRowName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvRowBadge)).getText());
        }
        return rows;
    }

    @Test
    public void dashboardCardOpensItsTabAndTabsSwitchLists() {
        // Fresh Milk expired three days ago. Cheddar at 30 days is inside the expiring window and
        // Yogurt at 31 is outside it. Butter with 4 of 7 left counts as low; Cream with 5 of 7
        // does not.
        stock(product("1001", "Fresh Milk", day(-3), 10, 10),
                product("1002", "Cheddar", day(30), 10, 10),
                product("1003", "Yogurt", day(31), 10, 10),
                product("1004", "Butter", null, 4, 7),
                product("1005", "Cream", null, 5, 7));
        DashboardActivity dashboard = start(DashboardActivity.class);
        click(dashboard, R.id.cardExpiringSoon);
        // Other activities may be started before this one, so the helper skips to the first intent
        // of the monitoring screen.
        Intent opened = nextStartedOf(InventoryMonitoringActivity.class);
        InventoryMonitoringActivity screen = start(InventoryMonitoringActivity.class, opened);
        // The 30-day window includes its last day.
        waitFor(() -> rows(screen).equals(List.of("Cheddar 30d left")));

        click(screen, R.id.tabLowStocks);
        // Stocked 7: at most round(3.5) = 4 left is low.
        waitFor(() -> rows(screen).equals(List.of("Butter 4 left")));

        click(screen, R.id.tabExpired);
        // An expiry of day(-3) is shown as 3d ago.
        waitFor(() -> rows(screen).equals(List.of("Fresh Milk 3d ago")));
    }

    @Test
    public void noTabExtraOpensExpiredAndAnEmptyTabSaysSo() {
        stock(product("1002", "Cheddar", day(5), 10, 10));
        InventoryMonitoringActivity screen = start(InventoryMonitoringActivity.class);
        // Cheddar is five days from expiry and not expired, so the default Expired tab has nothing
        // to list.
        waitFor(() -> screen.findViewById(R.id.tvEmptyState).getVisibility() == View.VISIBLE);
        assertEquals("No expired products", text(screen, R.id.tvEmptyState));

        click(screen, R.id.tabExpiring);
        waitFor(() -> rows(screen).equals(List.of("Cheddar 5d left")));
        // Once a tab has rows, the empty-state text is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmptyState).getVisibility());
    }

    /** The next activity started that is of the given type; other starts (e.g. a permission prompt) are skipped. */
    private static Intent nextStartedOf(Class<?> type) {
        // The loop drains queued starts until one matches, and it ends when nextStarted returns
        // null. Intents with no component are passed over, not compared.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }
}
