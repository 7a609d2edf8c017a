/*
 * Shows seasonal stock recommendations and a revenue forecast chart, and closes immediately for
 * clerk accounts. onCreate binds the views, then starts two independent PantryGoApiClient
 * requests: one fills the recommended-stock list and the alert banner, the other builds a bar
 * chart of past monthly revenue followed by one predicted bar. The two callbacks write to separate
 * views, so the order in which they return does not matter. The rest of setup wires a link to the
 * full sales report and the bottom navigation.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * SeasonalPredictionsActivity — Seasonal Predictions & Recommended Stock (not available to clerk accounts).
 * Seasonal alert banner + recommended-stock-to-order list + a bar chart comparing recent
 * monthly revenue against the predicted next month.
 */
public class SeasonalPredictionsActivity extends AppCompatActivity {

    private RecyclerView rvRecommendedStock;
    private TextView tvSeasonalTitle, tvSeasonalBody;
    /**
     * Bound in onCreate before either load starts; the callbacks below write to these fields.
     */
    private BarChart barChartPredicted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The role check comes first and the return ends onCreate, so clerks get no layout and no
        // requests; finish() alone would not stop this method.
        if (PantryGoApiClient.isClerk()) {
            Toast.makeText(this, "Seasonal Predictions isn't available for your account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_seasonal_predictions);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        rvRecommendedStock = findViewById(R.id.rvRecommendedStock);
        // RecyclerView lays out no rows without a layout manager, so it is attached before any
        // adapter arrives.
        rvRecommendedStock.setLayoutManager(new LinearLayoutManager(this));

        tvSeasonalTitle = findViewById(R.id.tvSeasonalTitle);
        tvSeasonalBody = findViewById(R.id.tvSeasonalBody);
        barChartPredicted = findViewById(R.id.barChartPredicted);

        // Both loads start before the click listeners are wired; their results arrive later
        // through the callbacks.
        loadRecommendedStock();
        loadSalesForecast();

        findViewById(R.id.btnViewFullReport).setOnClickListener(v -> {
            // Opened without navigation flags, so it stacks on top of this screen;
            // SalesReportsActivity finishes straight away for stockroom accounts.
            Intent intent = new Intent(this, SalesReportsActivity.class);
            startActivity(intent);
        });

        // Bottom Navigation
        findViewById(R.id.navHome).setOnClickListener(v -> {
            // Each bottom-nav entry repeats this pattern: CLEAR_TOP with SINGLE_TOP returns to an
            // existing instance of the target instead of stacking a new one, with the transition
            // animation turned off. Scan opens DashboardActivity, as Home does.
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navScan).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navInventory).setOnClickListener(v -> {
            Intent intent = new Intent(this, InventoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent intent = new Intent(this, CartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
    }

    private void loadRecommendedStock() {
        // Passes 6 as the requested count; the callback also receives the next month's name, which
        // the banner uses.
        PantryGoApiClient.getRecommendedStock(6, new PantryGoApiClient.RecommendedStockCallback() {
            @Override
            public void onSuccess(String nextMonthName, List<RecommendedStockItem> recommendations) {
                RecommendedStockAdapter adapter = new RecommendedStockAdapter(
                        SeasonalPredictionsActivity.this, recommendations);
                // The adapter is set even for an empty list, so the RecyclerView simply shows no
                // rows.
                rvRecommendedStock.setAdapter(adapter);

                // With no recommendations the banner falls back to a generic message without a
                // month name.
                if (recommendations.isEmpty()) {
                    tvSeasonalTitle.setText("SEASONAL ALERT");
                    tvSeasonalBody.setText("Not enough sales history yet to predict next month's demand - check back after a few weeks of sales.");
                } else {
                    List<String> topNames = new ArrayList<>();
                    // At most the first three names feed the banner, e.g. five recommendations
                    // give names 0 to 2, two give both.
                    for (int i = 0; i < Math.min(3, recommendations.size()); i++) {
                        topNames.add(recommendations.get(i).getProductName());
                    }
                    tvSeasonalTitle.setText("SEASONAL ALERT - " + nextMonthName + " is on the way!");
                    tvSeasonalBody.setText("Based on your store's own sales trends, stock up on "
                            + RecommendedStockItem.joinWithAnd(topNames) + " for " + nextMonthName + ".");
                }
            }
            @Override
            public void onFailure(String message) {
                Toast.makeText(SeasonalPredictionsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadSalesForecast() {
        PantryGoApiClient.getSalesForecast(new PantryGoApiClient.SalesForecastCallback() {
            @Override
            public void onSuccess(List<TrendPoint> monthlyHistory, String predictedMonthName, double predictedRevenue) {
                // Without history nothing is drawn, not even the predicted bar; clear() removes
                // any data so the chart shows its no-data state.
                if (monthlyHistory.isEmpty()) {
                    barChartPredicted.clear();
                    return;
                }
                // History bars first, then the predicted month as the last bar in a different color
                ArrayList<BarEntry> entries = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();
                // One extra label slot holds the predicted month at x = history size; e.g. three
                // months of history give navy bars at x 0, 1, 2 and an orange bar at x 3.
                String[] labels = new String[monthlyHistory.size() + 1];
                for (int i = 0; i < monthlyHistory.size(); i++) {
                    entries.add(new BarEntry(i, (float) monthlyHistory.get(i).value));
                    colors.add(Color.parseColor("#0B2B5B"));
                    labels[i] = monthlyHistory.get(i).label;
                }
                entries.add(new BarEntry(monthlyHistory.size(), (float) predictedRevenue));
                colors.add(Color.parseColor("#FFA726"));
                labels[monthlyHistory.size()] = predictedMonthName;

                BarDataSet dataSet = new BarDataSet(entries, "Revenue");
                // Colours are matched to entries by position, so colors must be filled in step
                // with entries.
                dataSet.setColors(colors);
                dataSet.setDrawValues(false);

                BarData barData = new BarData(dataSet);
                // Bar width is a fraction of the one-unit spacing between x values, leaving gaps
                // between bars.
                barData.setBarWidth(0.5f);

                XAxis xAxis = barChartPredicted.getXAxis();
                xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                xAxis.setGranularity(1f);
                xAxis.setTextColor(Color.parseColor("#555555"));
                xAxis.setTextSize(10f);

                YAxis leftAxis = barChartPredicted.getAxisLeft();
                leftAxis.setTextColor(Color.parseColor("#777777"));
                leftAxis.setTextSize(9f);
                leftAxis.setAxisMinimum(0f);
                barChartPredicted.getAxisRight().setEnabled(false);

                barChartPredicted.setData(barData);
                barChartPredicted.getDescription().setEnabled(false);
                barChartPredicted.getLegend().setEnabled(false);
                // setFitBars widens the x range by half a bar on each side so the first and last
                // bars are not clipped.
                barChartPredicted.setFitBars(true);
                barChartPredicted.animateY(800);
                barChartPredicted.invalidate();
            }
            @Override
            public void onFailure(String message) {
                // Forecast failures are ignored silently.
            }
        });
    }
}
