/*
 * Shows sales reports for a chosen period. The toggle selects today, week or month, and each
 * selection stores the period in currentPeriod, restyles the tabs and asks PantryGoApiClient for a
 * summary. The summary callback fills the revenue cards, the line chart and the top-products list,
 * but only while currentPeriod still matches the period it was requested for, so a slow answer
 * cannot overwrite a newer selection. Recent transactions are fetched once at startup, independent
 * of the period. Stockroom accounts are turned away before any layout is inflated.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SalesReportsActivity — Sales Reports (not available to stockroom accounts).
 * Period toggle, revenue summary cards, line chart, top-selling products,
 * recent transactions, bottom nav.
 * Data is loaded via PantryGoApiClient.
 */
public class SalesReportsActivity extends AppCompatActivity {

    private TextView btnPeriodToday, btnPeriodWeekly, btnPeriodMonthly;
    private TextView tvRevenue, tvRevenueChange, tvTransactionCount, tvAvgPerTransaction, tvAvgSale;
    private TextView tvTrendTitle, tvTrendEmptyState, tvTopProductsEmptyState, tvRecentEmptyState;
    private LineChart lineChart;
    private LinearLayout containerTopProducts, containerRecentTransactions;

    /**
     * Holds the last period passed to selectPeriod ("today", "week" or "month"); the summary
     * callback compares against it to drop responses for a period the user has already left.
     */
    private String currentPeriod = "today";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The role check runs before setContentView, and the return is required because finish()
        // only schedules closing; without it the rest of onCreate would still inflate the layout
        // and start network calls.
        if (PantryGoApiClient.isStockroom()) {
            Toast.makeText(this, "Sales Reports isn't available for your account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_sales_reports);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        // All views must be bound before selectPeriod runs at the end of onCreate, since it writes
        // tvTrendTitle and its callback writes the cards, chart and lists.
        btnPeriodToday = findViewById(R.id.btnPeriodToday);
        btnPeriodWeekly = findViewById(R.id.btnPeriodWeekly);
        btnPeriodMonthly = findViewById(R.id.btnPeriodMonthly);

        tvRevenue = findViewById(R.id.tvRevenue);
        tvRevenueChange = findViewById(R.id.tvRevenueChange);
        tvTransactionCount = findViewById(R.id.tvTransactionCount);
        tvAvgPerTransaction = findViewById(R.id.tvAvgPerTransaction);
        tvAvgSale = findViewById(R.id.tvAvgSale);

        tvTrendTitle = findViewById(R.id.tvTrendTitle);
        tvTrendEmptyState = findViewById(R.id.tvTrendEmptyState);
        tvTopProductsEmptyState = findViewById(R.id.tvTopProductsEmptyState);
        tvRecentEmptyState = findViewById(R.id.tvRecentEmptyState);

        lineChart = findViewById(R.id.lineChart);
        containerTopProducts = findViewById(R.id.containerTopProducts);
        containerRecentTransactions = findViewById(R.id.containerRecentTransactions);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // These strings must match the ones selectPeriod compares against; any other value would
        // highlight no tab and fall through to the month title.
        btnPeriodToday.setOnClickListener(v -> selectPeriod("today"));
        btnPeriodWeekly.setOnClickListener(v -> selectPeriod("week"));
        btnPeriodMonthly.setOnClickListener(v -> selectPeriod("month"));

        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        // Scan navigates to DashboardActivity, the same target as Home.
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));

        // The screen starts on today; recent transactions are requested once here and are not
        // reloaded when the period changes.
        selectPeriod("today");
        loadRecentTransactions();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing instance of the target in the back stack,
     * removing activities above it, instead of stacking a new copy; overridePendingTransition(0,
     * 0) turns off the switch animation.
     */
    private void goTo(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void selectPeriod(String period) {
        currentPeriod = period;
        highlightPeriodTab(btnPeriodToday, period.equals("today"));
        highlightPeriodTab(btnPeriodWeekly, period.equals("week"));
        highlightPeriodTab(btnPeriodMonthly, period.equals("month"));

        tvTrendTitle.setText(period.equals("today") ? "Today's Revenue Trend"
                : period.equals("week") ? "This Week's Revenue Trend" : "This Month's Revenue Trend");

        loadSummary(period);
    }

    private void highlightPeriodTab(TextView tab, boolean selected) {
        // Unselected tabs get no background (resource 0) and grey text; the selected tab gets the
        // toggle drawable and black text.
        tab.setBackgroundResource(selected ? R.drawable.bg_toggle_selected : 0);
        tab.setTextColor(selected ? 0xFF000000 : 0xFF555555);
    }

    private void loadSummary(String period) {
        PantryGoApiClient.getSalesSummary(period, new PantryGoApiClient.SalesSummaryCallback() {
            @Override
            public void onSuccess(SalesSummary summary) {
                // Ignore responses for a period the user has already switched away from
                if (!period.equals(currentPeriod)) return;

                // US locale gives comma grouping and two decimals after the currency sign, e.g.
                // revenue 12345.6 is shown as 12,345.60.
                tvRevenue.setText(String.format(Locale.US, "\u20b1%,.2f", summary.revenue));
                tvTransactionCount.setText(String.valueOf(summary.transactionCount));
                tvAvgSale.setText(String.format(Locale.US, "\u20b1%,.0f", summary.avgSale));
                // The per-transaction card shows the same avgSale value as tvAvgSale, rounded to a
                // whole number, e.g. 245.7 becomes 246.
                tvAvgPerTransaction.setText(String.format(Locale.US, "avg \u20b1%,.0f/txn", summary.avgSale));

                // Only non-negative changes get an explicit plus, because %.0f already prints the
                // minus for negatives; e.g. 12.4 gives "+12%", -3.6 gives "-4%", and 0 gives "+0%"
                // in green.
                String sign = summary.percentChange >= 0 ? "+" : "";
                tvRevenueChange.setText(String.format(Locale.US, "%s%.0f%% %s",
                        sign, summary.percentChange, summary.comparisonLabel));
                tvRevenueChange.setTextColor(summary.percentChange >= 0 ? 0xFF1B5E20 : 0xFFC62828);
                tvRevenueChange.invalidate();

                // The chart and the top-products list are rebuilt from each accepted summary, so
                // switching periods replaces their contents.
                setupLineChart(summary.trend);
                populateTopProducts(summary.topProducts);
            }
            @Override
            public void onFailure(String message) {
                // A failure only shows a toast; the cards keep whatever the last accepted summary
                // put there.
                Toast.makeText(SalesReportsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadRecentTransactions() {
        // Requests the five most recent transactions; the count is fixed and unrelated to
        // currentPeriod.
        PantryGoApiClient.getRecentTransactions(5, new PantryGoApiClient.RecentTransactionsCallback() {
            @Override
            public void onSuccess(List<RecentTransaction> transactions) {
                // Clearing first keeps rows from piling up if this callback runs more than once;
                // the empty-state text appears only when the list has no entries.
                containerRecentTransactions.removeAllViews();
                tvRecentEmptyState.setVisibility(transactions.isEmpty() ? View.VISIBLE : View.GONE);
                LayoutInflater inflater = LayoutInflater.from(SalesReportsActivity.this);
                for (RecentTransaction t : transactions) {
                    View row = inflater.inflate(R.layout.item_recent_transaction, containerRecentTransactions, false);
                    ((TextView) row.findViewById(R.id.tvReceiptNumber)).setText(t.receiptNumber);
                    ((TextView) row.findViewById(R.id.tvDateTime)).setText(t.createdAt);
                    ((TextView) row.findViewById(R.id.tvAmount)).setText(String.format(Locale.US, "\u20b1%,.2f", t.total));
                    ((TextView) row.findViewById(R.id.tvPaymentMethod)).setText(t.paymentMethod);
                    containerRecentTransactions.addView(row);
                }
            }
            @Override
            public void onFailure(String message) {
                Toast.makeText(SalesReportsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void populateTopProducts(List<TopProduct> topProducts) {
        containerTopProducts.removeAllViews();
        tvTopProductsEmptyState.setVisibility(topProducts.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Ranks follow the list order as received, starting at 1; nothing here sorts by quantity
        // or revenue.
        int rank = 1;
        for (TopProduct p : topProducts) {
            View row = inflater.inflate(R.layout.item_top_product, containerTopProducts, false);
            ((TextView) row.findViewById(R.id.tvRank)).setText(String.valueOf(rank++));
            ((TextView) row.findViewById(R.id.tvProductName)).setText(p.name);
            ((TextView) row.findViewById(R.id.tvQuantity)).setText(p.quantity + " pcs");
            ((TextView) row.findViewById(R.id.tvProductRevenue)).setText(String.format(Locale.US, "\u20b1%,.2f", p.revenue));
            containerTopProducts.addView(row);
        }
    }

    private void setupLineChart(List<TrendPoint> trend) {
        // The chart counts as empty when the values sum to zero or less, so an empty list or an
        // all-zero trend hides the chart and shows the empty-state text instead.
        double total = 0;
        for (TrendPoint p : trend) total += p.value;
        boolean hasData = total > 0;

        lineChart.setVisibility(hasData ? View.VISIBLE : View.GONE);
        tvTrendEmptyState.setVisibility(hasData ? View.GONE : View.VISIBLE);
        if (!hasData) return;

        ArrayList<Entry> entries = new ArrayList<>();
        String[] labels = new String[trend.size()];
        // Each point's x value is its list index, which lets IndexAxisValueFormatter map x back to
        // labels[i]; e.g. three points sit at x 0, 1, 2 with their own labels.
        for (int i = 0; i < trend.size(); i++) {
            entries.add(new Entry(i, (float) trend.get(i).value));
            labels[i] = trend.get(i).label;
        }

        LineDataSet dataSet = new LineDataSet(entries, "Revenue");
        dataSet.setColor(Color.parseColor("#0B2B5B"));
        dataSet.setCircleColor(Color.parseColor("#0B2B5B"));
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(3f);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.parseColor("#0B2B5B"));
        // Fill alpha is out of 255, so 30 keeps the area under the line faint.
        dataSet.setFillAlpha(30);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps ticks on whole indices, so no label is repeated between two points.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#555555"));
        xAxis.setTextSize(9f);
        // Labels tilt only when there are more than six, e.g. 7 labels are drawn at -45 degrees
        // while 6 stay horizontal.
        xAxis.setLabelRotationAngle(labels.length > 6 ? -45f : 0f);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#777777"));
        leftAxis.setTextSize(9f);
        // The y axis starts at zero rather than at the lowest value in the trend.
        leftAxis.setAxisMinimum(0f);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.setData(new LineData(dataSet));
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        lineChart.animateX(600);
        // Forces a redraw with the data set just attached.
        lineChart.invalidate();
    }
}
