/*
 * Shows sales insights for the store: two lists of products that sell quickly or slowly, and a bar
 * chart of average revenue per weekday that names the busiest and quietest day. Clerk accounts get
 * a toast and are closed before any layout is set. onCreate binds every view first and then starts
 * two independent requests. Each callback writes only to its own section, so neither section
 * depends on the other. A failed request shows only a toast and leaves its section as the layout
 * defines it.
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

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class SmartInsightsActivity extends AppCompatActivity {

    /**
     * These views are bound once in onCreate and read later by the API callbacks, so they must be
     * assigned before either load starts.
     */
    private LinearLayout containerFastMoving;
    private LinearLayout containerSlowMoving;
    private BarChart weekdayChart;
    private TextView tvFastMovingEmptyState;
    private TextView tvSlowMovingEmptyState;
    private TextView tvWeekdayEmptyState;
    private TextView tvBusiestDay;
    private TextView tvQuietestDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The role check runs before setContentView, so a clerk never sees this screen. The return
        // is needed because finish() does not stop the rest of onCreate from running.
        if (PantryGoApiClient.isClerk()) {
            Toast.makeText(this, "Smart Insights isn't available for your account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_smart_insights);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        containerFastMoving     = findViewById(R.id.containerFastMoving);
        containerSlowMoving     = findViewById(R.id.containerSlowMoving);
        tvFastMovingEmptyState  = findViewById(R.id.tvFastMovingEmptyState);
        tvSlowMovingEmptyState  = findViewById(R.id.tvSlowMovingEmptyState);
        tvWeekdayEmptyState     = findViewById(R.id.tvWeekdayEmptyState);
        tvBusiestDay            = findViewById(R.id.tvBusiestDay);
        tvQuietestDay           = findViewById(R.id.tvQuietestDay);
        weekdayChart            = findViewById(R.id.weekdayChart);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));

        // The data is loaded here only and not in onResume, so it is fetched once for each
        // activity instance.
        loadProductVelocity();
        loadWeekdayPatterns();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an instance of the target that is already in the back stack
     * and finishes the activities above it, instead of stacking a new copy.
     * overridePendingTransition(0, 0) turns off the switch animation.
     */
    private void goTo(Class<?> activityClass) {
        Intent intent = new Intent(SmartInsightsActivity.this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void loadProductVelocity() {
        // The 30 is passed unchanged to getProductVelocity. The callback returns both lists
        // together with one hasEnoughData flag that governs both empty-state labels.
        PantryGoApiClient.getProductVelocity(30, new PantryGoApiClient.ProductVelocityCallback() {
            @Override
            public void onSuccess(boolean hasEnoughData, List<ProductVelocity> fastMoving,
                                  List<ProductVelocity> slowMoving) {
                // The empty labels follow hasEnoughData alone. Both lists are still filled below
                // when the flag is false, so any rows the server sends appear next to the empty
                // message.
                tvFastMovingEmptyState.setVisibility(hasEnoughData ? View.GONE : View.VISIBLE);
                tvSlowMovingEmptyState.setVisibility(hasEnoughData ? View.GONE : View.VISIBLE);
                populateVelocityList(containerFastMoving, fastMoving, true);
                populateVelocityList(containerSlowMoving, slowMoving, false);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(SmartInsightsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the container from scratch, so a repeat call replaces the rows instead of appending
     * to them. An empty list leaves the container empty, and items must not be null. The fast flag
     * picks only the badge arrow, background and text colour.
     */
    private void populateVelocityList(LinearLayout container, List<ProductVelocity> items, boolean fast) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (ProductVelocity item : items) {
            // Passing the container as parent with attachToRoot false keeps the row's layout
            // params, and addView below does the attaching. A null category shows as
            // "Uncategorized", and quantitySold 12 becomes "12 pcs sold".
            View row = inflater.inflate(R.layout.item_product_velocity, container, false);

            ((TextView) row.findViewById(R.id.tvVelocityName)).setText(item.name);
            ((TextView) row.findViewById(R.id.tvVelocityCategory))
                    .setText(item.category != null ? item.category : "Uncategorized");
            ((TextView) row.findViewById(R.id.tvVelocityQty))
                    .setText(item.quantitySold + " pcs sold");

            TextView badge = row.findViewById(R.id.tvVelocityBadge);
            badge.setText(fast ? "\u25B2" : "\u25BC");   // ▲ / ▼
            badge.setBackgroundResource(fast ? R.drawable.bg_light_green_card : R.drawable.bg_light_yellow_card);
            // The 0xFF prefix is the alpha byte, so both text colours are fully opaque.
            badge.setTextColor(fast ? 0xFF1B5E20 : 0xFF8A6D00);

            container.addView(row);
        }
    }

    private void loadWeekdayPatterns() {
        PantryGoApiClient.getWeekdayPatterns(new PantryGoApiClient.WeekdayPatternsCallback() {
            @Override
            public void onSuccess(boolean hasEnoughData, List<WeekdayPattern> days, int daysOfHistory) {
                // The chart and the empty label are switched as a pair, so exactly one of them is
                // visible.
                weekdayChart.setVisibility(hasEnoughData ? View.VISIBLE : View.GONE);
                tvWeekdayEmptyState.setVisibility(hasEnoughData ? View.GONE : View.VISIBLE);

                // Without enough data both day labels show a dash and the chart gets no new data.
                if (!hasEnoughData) {
                    tvBusiestDay.setText("—");
                    tvQuietestDay.setText("—");
                    return;
                }

                // A single pass finds the highest and lowest avgRevenue. Because the comparisons
                // are strict, ties keep the first day seen. For revenues 50, 80, 80, 20 the
                // busiest is the second day and the quietest is the fourth. An empty list leaves
                // both null, so both labels show a dash.
                WeekdayPattern busiest = null;
                WeekdayPattern quietest = null;
                for (WeekdayPattern d : days) {
                    if (busiest == null || d.avgRevenue > busiest.avgRevenue) busiest = d;
                    if (quietest == null || d.avgRevenue < quietest.avgRevenue) quietest = d;
                }
                tvBusiestDay.setText(busiest != null ? busiest.label : "—");
                tvQuietestDay.setText(quietest != null ? quietest.label : "—");

                // The chart is built only on the enough-data path.
                setupWeekdayChart(days);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(SmartInsightsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Bar i sits at x = i, and labels[i] holds that day's label, so IndexAxisValueFormatter can
     * map each x back to its name. The axis follows the order of the list the server sends.
     */
    private void setupWeekdayChart(List<WeekdayPattern> days) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        String[] labels = new String[days.size()];

        for (int i = 0; i < days.size(); i++) {
            entries.add(new BarEntry(i, (float) days.get(i).avgRevenue));
            labels[i] = days.get(i).label;
        }

        BarDataSet set = new BarDataSet(entries, "Avg Revenue");
        set.setColor(Color.parseColor("#0B2B5B"));
        set.setDrawValues(false);

        BarData data = new BarData(set);
        data.setBarWidth(0.5f);

        XAxis xAxis = weekdayChart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // A granularity of 1 stops the axis from placing labels at fractional x values, which the
        // index formatter has no name for.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#555555"));
        xAxis.setTextSize(10f);

        YAxis leftAxis = weekdayChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#777777"));
        leftAxis.setTextSize(9f);
        // Starting the left axis at 0 keeps bar heights proportional to revenue rather than
        // measured from the smallest value.
        leftAxis.setAxisMinimum(0f);
        weekdayChart.getAxisRight().setEnabled(false);

        weekdayChart.setData(data);
        weekdayChart.getDescription().setEnabled(false);
        weekdayChart.getLegend().setEnabled(false);
        // setFitBars pads the x range by half a bar width so the first and last bars are not
        // clipped at the edges.
        weekdayChart.setFitBars(true);
        weekdayChart.animateY(600);
        weekdayChart.invalidate();
    }
}
