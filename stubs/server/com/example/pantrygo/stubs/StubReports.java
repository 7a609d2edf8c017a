/*
 * Stand-in for the PantryGo app's REST server (see PantryGoStubServer): the reports, insights,
 * predictions and notifications, each computed from one store's stored stock and sales.
 */
package com.example.pantrygo.stubs;

import static com.example.pantrygo.stubs.PantryGoStubServer.fail;
import static com.example.pantrygo.stubs.PantryGoStubServer.obj;
import static com.example.pantrygo.stubs.StubStore.DAY;
import static com.example.pantrygo.stubs.StubStore.MINUTE;
import static com.example.pantrygo.stubs.StubStore.round2;

import com.example.pantrygo.stubs.StubStore.Batch;
import com.example.pantrygo.stubs.StubStore.Line;
import com.example.pantrygo.stubs.StubStore.Product;
import com.example.pantrygo.stubs.StubStore.Row;
import com.example.pantrygo.stubs.StubStore.Sale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StubReports {

    /** Days of sales history below which insights and stock recommendations say there isn't enough. */
    static final int MIN_HISTORY_DAYS = 14;
    /** How far back the monthly needs and the revenue forecast look. */
    static final int FORECAST_WINDOW_DAYS = 90;

    private StubReports() {}

    /** GET /api/sales/summary: the whole current period against the whole period before it. */
    static JSONObject summary(StubStore store, String period, LocalDate today) throws JSONException {
        LocalDate start, end, previous;
        String comparison;
        if ("today".equals(period)) {
            start = today;
            end = today.plusDays(1);
            previous = today.minusDays(1);
            comparison = "vs yesterday";
        } else if ("week".equals(period)) {
            start = today.with(DayOfWeek.MONDAY);
            end = start.plusWeeks(1);
            previous = start.minusWeeks(1);
            comparison = "vs last week";
        } else if ("month".equals(period)) {
            start = today.withDayOfMonth(1);
            end = start.plusMonths(1);
            previous = start.minusMonths(1);
            comparison = "vs last month";
        } else {
            throw fail(400, "Unknown period: " + period);
        }
        List<Sale> current = between(store, start.atStartOfDay(), end.atStartOfDay());
        double revenue = revenue(current);
        double before = revenue(between(store, previous.atStartOfDay(), start.atStartOfDay()));
        double change = before > 0 ? (revenue - before) / before * 100 : revenue > 0 ? 100 : 0;

        Map<String, Double> trend = new LinkedHashMap<>();
        if ("today".equals(period)) {
            int first = Math.min(6, current.stream().mapToInt(s -> s.time.getHour()).min().orElse(6));
            int last = Math.max(21, current.stream().mapToInt(s -> s.time.getHour()).max().orElse(21));
            for (int h = first; h <= last; h++) trend.put(hourLabel(h), 0.0);
            for (Sale s : current) trend.merge(hourLabel(s.time.getHour()), s.total, Double::sum);
        } else {
            for (LocalDate d = start; d.isBefore(end); d = d.plusDays(1)) trend.put(dayLabel(d, period), 0.0);
            for (Sale s : current) trend.merge(dayLabel(s.time.toLocalDate(), period), s.total, Double::sum);
        }
        JSONArray trendArray = new JSONArray();
        for (Map.Entry<String, Double> e : trend.entrySet()) {
            trendArray.put(obj("label", e.getKey(), "value", round2(e.getValue())));
        }

        Map<Product, double[]> sold = new LinkedHashMap<>();
        for (Sale s : current) {
            for (Line l : s.lines) {
                double[] qtyAndRevenue = sold.computeIfAbsent(l.product, p -> new double[2]);
                qtyAndRevenue[0] += l.quantity;
                qtyAndRevenue[1] += l.quantity * l.unitPrice;
            }
        }
        List<Map.Entry<Product, double[]>> top = new ArrayList<>(sold.entrySet());
        top.sort(Comparator.comparing((Map.Entry<Product, double[]> e) -> -e.getValue()[0])
                .thenComparing(e -> -e.getValue()[1]));
        JSONArray topProducts = new JSONArray();
        for (Map.Entry<Product, double[]> e : top.subList(0, Math.min(5, top.size()))) {
            topProducts.put(obj("name", e.getKey().name, "quantity", (int) e.getValue()[0], "revenue", round2(e.getValue()[1])));
        }

        return obj("success", true, "revenue", revenue, "transactionCount", current.size(),
                "avgSale", current.isEmpty() ? 0 : round2(revenue / current.size()),
                "percentChange", Math.round(change * 10) / 10.0, "comparisonLabel", comparison,
                "trend", trendArray, "topProducts", topProducts);
    }

    private static String hourLabel(int hour) {
        return (hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? "AM" : "PM");
    }

    private static String dayLabel(LocalDate day, String period) {
        return "week".equals(period) ? day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)
                : String.valueOf(day.getDayOfMonth());
    }

    /** GET /api/sales/recent: newest first. */
    static JSONArray recent(StubStore store, int limit) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = store.sales.size() - 1; i >= 0 && array.length() < limit; i--) {
            Sale s = store.sales.get(i);
            array.put(obj("receiptNumber", s.receipt, "total", s.total, "paymentMethod", s.paymentMethod,
                    "createdAt", s.time.format(MINUTE)));
        }
        return array;
    }

    /** GET /api/insights/product-velocity: units sold per product over the last days. */
    static JSONObject velocity(StubStore store, int days, LocalDate today) throws JSONException {
        Map<Product, Integer> sold = unitsSince(store, today.minusDays(days - 1));
        List<Product> fast = new ArrayList<>(sold.keySet());
        fast.sort(Comparator.comparing((Product p) -> -sold.get(p)).thenComparing(p -> p.name));
        fast = new ArrayList<>(fast.subList(0, Math.min(5, fast.size())));
        List<Product> slow = new ArrayList<>();
        for (Product p : store.products.values()) {
            if (p.left() > 0 && !fast.contains(p)) slow.add(p);
        }
        slow.sort(Comparator.comparing((Product p) -> sold.getOrDefault(p, 0)).thenComparing(p -> p.name));
        slow = slow.subList(0, Math.min(5, slow.size()));
        return obj("success", true, "hasEnoughData", historyDays(store, today) >= MIN_HISTORY_DAYS,
                "fastMoving", velocityArray(fast, sold), "slowMoving", velocityArray(slow, sold));
    }

    private static JSONArray velocityArray(List<Product> products, Map<Product, Integer> sold) throws JSONException {
        JSONArray array = new JSONArray();
        for (Product p : products) {
            array.put(obj("barcode", p.barcode, "name", p.name, "category", p.category, "quantitySold", sold.getOrDefault(p, 0)));
        }
        return array;
    }

    /** GET /api/insights/weekday-patterns: average revenue per weekday since the first sale. */
    static JSONObject weekdays(StubStore store, LocalDate today) throws JSONException {
        int history = historyDays(store, today);
        int[] occurrences = new int[7], transactions = new int[7];
        double[] revenue = new double[7];
        for (int i = 0; i < history; i++) occurrences[today.minusDays(i).getDayOfWeek().ordinal()]++;
        for (Sale s : store.sales) {
            if (s.time.toLocalDate().isAfter(today)) continue;
            int day = s.time.getDayOfWeek().ordinal();
            transactions[day]++;
            revenue[day] += s.total;
        }
        JSONArray days = new JSONArray();
        for (DayOfWeek d : DayOfWeek.values()) {
            int i = d.ordinal();
            days.put(obj("label", d.getDisplayName(TextStyle.SHORT, Locale.US),
                    "avgRevenue", occurrences[i] == 0 ? 0 : round2(revenue[i] / occurrences[i]),
                    "occurrences", occurrences[i], "totalTransactions", transactions[i]));
        }
        return obj("success", true, "hasEnoughData", history >= MIN_HISTORY_DAYS, "days", days, "daysOfHistory", history);
    }

    /**
     * GET /api/predictive/categories: per category, the units each product's recent monthly rate
     * says next month needs, less what is in stock.
     */
    static JSONObject categoryForecast(StubStore store, LocalDate today) throws JSONException {
        YearMonth next = YearMonth.from(today).plusMonths(1);
        int history = historyDays(store, today);
        Map<String, JSONArray> categories = new LinkedHashMap<>();
        if (history >= MIN_HISTORY_DAYS) {
            int window = Math.min(FORECAST_WINDOW_DAYS, history);
            Map<Product, Integer> sold = unitsSince(store, today.minusDays(window - 1));
            for (Map.Entry<Product, Integer> e : sold.entrySet()) {
                Product p = e.getKey();
                int needed = (int) Math.ceil(e.getValue() * (double) next.lengthOfMonth() / window);
                categories.computeIfAbsent(p.category == null ? "Uncategorized" : p.category, c -> new JSONArray())
                        .put(obj("product_name", p.name, "recommended_stock", Math.max(0, needed - p.left()), "unit", p.unit));
            }
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<String, JSONArray> e : categories.entrySet()) {
            array.put(obj("category", e.getKey(), "items", e.getValue()));
        }
        return obj("next_month", next.getMonth().getDisplayName(TextStyle.FULL, Locale.US), "categories", array);
    }

    /**
     * GET /api/predictive/sales: revenue of each month (up to six) since the first sale, and next
     * month's revenue at the daily rate of the recent history.
     */
    static JSONObject salesForecast(StubStore store, LocalDate today) throws JSONException {
        YearMonth next = YearMonth.from(today).plusMonths(1);
        JSONArray history = new JSONArray();
        double predicted = 0;
        if (!store.sales.isEmpty()) {
            YearMonth first = YearMonth.from(store.sales.get(0).time);
            for (YearMonth m = first.isBefore(next.minusMonths(6)) ? next.minusMonths(6) : first; m.isBefore(next); m = m.plusMonths(1)) {
                List<Sale> sales = between(store, m.atDay(1).atStartOfDay(), m.plusMonths(1).atDay(1).atStartOfDay());
                history.put(obj("label", m.getMonth().getDisplayName(TextStyle.SHORT, Locale.US), "revenue", revenue(sales)));
            }
            int window = Math.max(1, Math.min(FORECAST_WINDOW_DAYS, historyDays(store, today)));
            double recent = revenue(between(store, today.minusDays(window - 1).atStartOfDay(), today.plusDays(1).atStartOfDay()));
            predicted = round2(recent / window * next.lengthOfMonth());
        }
        return obj("history", history, "forecast", obj("next_month_short",
                next.getMonth().getDisplayName(TextStyle.SHORT, Locale.US), "predicted_revenue", predicted));
    }

    /**
     * GET /api/notifications: expired and expiring batches (within the user's days) that still hold
     * units, and low-stock rows as the Dashboard counts them, less the ones dismissed.
     */
    static JSONArray notifications(StubStore store, Set<String> dismissed, int daysBefore, LocalDate today) throws JSONException {
        JSONArray array = new JSONArray();
        String now = today.format(DAY);
        for (Row r : store.rows(null, null)) {
            Product p = r.product;
            Batch b = r.batch;
            String stock = "Qty: " + r.quantity + (p.unit != null ? " " + p.unit : "") + "  |  " + r.location;
            if (r.quantity > 0 && b.expiry != null) {
                long days = ChronoUnit.DAYS.between(today, b.expiry);
                if (days < 0) {
                    add(array, dismissed, "EXPIRED", p, b, "Expired", p.name + " has expired",
                            "Batch " + b.number + " expired on " + b.expiry.format(DAY) + " (" + -days + (days == -1 ? " day" : " days") + " ago)", stock, now);
                } else if (days <= daysBefore) {
                    add(array, dismissed, "EXPIRING", p, b, "Expiring Soon",
                            p.name + (days == 0 ? " expires today" : " expires in " + days + (days == 1 ? " day" : " days")),
                            "Batch " + b.number + " expires on " + b.expiry.format(DAY), stock, now);
                }
            }
            if (b.stocked > 0 && r.quantity <= Math.round(b.stocked * 0.5f)) {
                add(array, dismissed, "LOW_STOCK", p, b, "Low Stock",
                        r.quantity == 0 ? p.name + " is out of stock" : p.name + " is running low",
                        r.quantity + " of " + b.stocked + " left in batch " + b.number, stock, now);
            }
        }
        return array;
    }

    private static void add(JSONArray array, Set<String> dismissed, String type, Product p, Batch b, String header,
                            String title, String description, String extraInfo, String timestamp) throws JSONException {
        String id = type + ":" + p.barcode + ":" + b.number;
        if (dismissed.contains(id)) return;
        array.put(obj("id", id, "type", type, "categoryHeader", header, "title", title, "description", description,
                "extraInfo", extraInfo, "source", "Inventory", "timestamp", timestamp));
    }

    /** Days from the first sale through today, 0 without sales. */
    static int historyDays(StubStore store, LocalDate today) {
        if (store.sales.isEmpty()) return 0;
        return (int) Math.max(0, ChronoUnit.DAYS.between(store.sales.get(0).time.toLocalDate(), today) + 1);
    }

    private static Map<Product, Integer> unitsSince(StubStore store, LocalDate from) {
        Map<Product, Integer> sold = new LinkedHashMap<>();
        for (Sale s : between(store, from.atStartOfDay(), LocalDateTime.MAX)) {
            for (Line l : s.lines) sold.merge(l.product, l.quantity, Integer::sum);
        }
        return sold;
    }

    private static List<Sale> between(StubStore store, LocalDateTime from, LocalDateTime until) {
        List<Sale> list = new ArrayList<>();
        for (Sale s : store.sales) {
            if (!s.time.isBefore(from) && s.time.isBefore(until)) list.add(s);
        }
        return list;
    }

    private static double revenue(List<Sale> sales) {
        return round2(sales.stream().mapToDouble(s -> s.total).sum());
    }
}
