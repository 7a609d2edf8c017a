/*
 * Stand-in for the PantryGo app's REST server (see PantryGoStubServer): one store's products,
 * batches and sales, kept in memory, with the stock rules of the product and checkout endpoints.
 */
package com.example.pantrygo.stubs;

import static com.example.pantrygo.stubs.PantryGoStubServer.fail;
import static com.example.pantrygo.stubs.PantryGoStubServer.obj;
import static com.example.pantrygo.stubs.PantryGoStubServer.str;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubStore {

    static final String DISPLAY = "On Display";
    static final String STOCKROOM = "Stockroom";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    final String id;
    String name, address, phone, hours;
    final Map<String, Product> products = new LinkedHashMap<>();
    /** Oldest first. */
    final List<Sale> sales = new ArrayList<>();

    StubStore(String id) {
        this.id = id;
    }

    static final class Product {
        final String barcode;
        String name, category, unit, sellingPrice, costPrice;
        /** In the order they were received. */
        final List<Batch> batches = new ArrayList<>();

        Product(String barcode) {
            this.barcode = barcode;
        }

        /** The order to sell them: earliest expiry first, no expiry last, then oldest first. */
        List<Batch> fefo() {
            List<Batch> sorted = new ArrayList<>(batches);
            sorted.sort(Comparator.comparing((Batch b) -> b.expiry, Comparator.nullsLast(Comparator.naturalOrder())));
            return sorted;
        }

        int display() {
            return batches.stream().mapToInt(b -> b.display).sum();
        }

        int stockroom() {
            return batches.stream().mapToInt(b -> b.stockroom).sum();
        }

        int left() {
            return display() + stockroom();
        }
    }

    static final class Batch {
        final String number;
        final LocalDate expiry;
        final String receivedAt;
        int stocked, display, stockroom;

        Batch(String number, LocalDate expiry, String receivedAt) {
            this.number = number;
            this.expiry = expiry;
            this.receivedAt = receivedAt;
        }

        int left() {
            return display + stockroom;
        }
    }

    static final class Sale {
        final String receipt, paymentMethod;
        final LocalDateTime time;
        final List<Line> lines;
        final double total, amountReceived;

        Sale(String receipt, LocalDateTime time, List<Line> lines, String paymentMethod, double total, double amountReceived) {
            this.receipt = receipt;
            this.time = time;
            this.lines = lines;
            this.paymentMethod = paymentMethod;
            this.total = total;
            this.amountReceived = amountReceived;
        }
    }

    static final class Line {
        final Product product;
        final int quantity;
        final double unitPrice;

        Line(Product product, int quantity, double unitPrice) {
            this.product = product;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
        }
    }

    /** A product list row: one batch, with the quantity counted at the asked location. */
    static final class Row {
        final Product product;
        final Batch batch;
        final int quantity;
        final String location;

        Row(Product product, Batch batch, int quantity, String location) {
            this.product = product;
            this.batch = batch;
            this.quantity = quantity;
            this.location = location;
        }
    }

    /**
     * The batches that hold units (at the location, when one is asked), by product name; without a
     * location, a product with nothing left keeps its latest batch as a row of 0.
     */
    List<Row> rows(String category, String location) {
        List<Product> sorted = new ArrayList<>(products.values());
        sorted.sort(Comparator.comparing(p -> p.name == null ? "" : p.name.toLowerCase(Locale.ROOT)));
        List<Row> rows = new ArrayList<>();
        for (Product p : sorted) {
            if (category != null && !category.equals(p.category)) continue;
            boolean listed = false;
            for (Batch b : p.fefo()) {
                int quantity = location == null ? b.left()
                        : DISPLAY.equals(location) ? b.display : STOCKROOM.equals(location) ? b.stockroom : 0;
                if (quantity > 0) {
                    rows.add(new Row(p, b, quantity, location == null ? where(b.display, b.stockroom, b.receivedAt) : location));
                    listed = true;
                }
            }
            if (!listed && location == null && !p.batches.isEmpty()) {
                Batch latest = p.batches.get(p.batches.size() - 1);
                rows.add(new Row(p, latest, 0, latest.receivedAt));
            }
        }
        return rows;
    }

    JSONArray productList(String category, String location) throws JSONException {
        JSONArray array = new JSONArray();
        for (Row r : rows(category, location)) {
            array.put(productJson(r.product, r.batch, r.batch.stocked, r.quantity, r.batch.display, r.location));
        }
        return array;
    }

    /** GET /api/products/:barcode - the product's totals and all its batches in selling order. */
    JSONObject productAnswer(String barcode) throws JSONException {
        Product p = products.get(barcode);
        if (p == null || p.batches.isEmpty()) throw fail(404, "Product not found");
        List<Batch> fefo = p.fefo();
        Batch first = fefo.stream().filter(b -> b.left() > 0).findFirst().orElse(p.batches.get(p.batches.size() - 1));
        int stocked = p.batches.stream().mapToInt(b -> b.stocked).sum();
        JSONArray batches = new JSONArray();
        for (Batch b : fefo) {
            batches.put(productJson(p, b, b.stocked, b.left(), b.display, where(b.display, b.stockroom, b.receivedAt)));
        }
        return obj("success", true,
                "product", productJson(p, first, stocked, p.left(), p.display(), where(p.display(), p.stockroom(), first.receivedAt)),
                "batches", batches);
    }

    private JSONObject productJson(Product p, Batch b, int stocked, int quantity, int display, String location) throws JSONException {
        return obj("barcode", p.barcode, "name", p.name, "category", p.category, "unit", p.unit,
                "selling_price", p.sellingPrice, "cost_price", p.costPrice,
                "expiry_date", b.expiry == null ? null : b.expiry.format(DAY),
                "location", location, "stocked_quantity", stocked, "quantity", quantity,
                "display_quantity", display, "batch_number", b.number,
                "batchCount", p.batches.stream().filter(x -> x.left() > 0).count());
    }

    private static String where(int display, int stockroom, String fallback) {
        if (display > 0 && stockroom > 0) return DISPLAY + " + " + STOCKROOM;
        return display > 0 ? DISPLAY : stockroom > 0 ? STOCKROOM : fallback;
    }

    /**
     * POST /api/products: the quantity sent is the product's new total. More than is held becomes
     * a new batch at the given location and expiry; less is taken out, stockroom units first.
     */
    JSONObject save(JSONObject body) throws JSONException {
        String barcode = body.optString("barcode", "").trim();
        if (barcode.isEmpty()) throw fail(400, "Barcode is required");
        Product p = products.get(barcode);
        String name = str(body, "name");
        if (p == null && (name == null || name.trim().isEmpty())) throw fail(400, "Product name is required");
        int held = p == null ? 0 : p.left();
        int target = body.has("quantity") ? body.optInt("quantity") : held;
        if (target < 0) throw fail(400, "Quantity can't be negative");
        if (p == null && target < 1) throw fail(400, "Quantity must be at least 1");
        String location = body.optString("location", DISPLAY);
        LocalDate expiry = null;
        if (target > held) {
            if (!DISPLAY.equals(location) && !STOCKROOM.equals(location)) throw fail(400, "Unknown location: " + location);
            expiry = parseExpiry(str(body, "expiryDate"));
        }

        if (p == null) {
            p = new Product(barcode);
            products.put(barcode, p);
        }
        p.name = keep(p.name, name);
        p.category = keep(p.category, str(body, "category"));
        p.unit = keep(p.unit, str(body, "unit"));
        p.sellingPrice = keep(p.sellingPrice, str(body, "sellingPrice"));
        p.costPrice = keep(p.costPrice, str(body, "costPrice"));

        String batchNumber = null;
        if (target > held) {
            batchNumber = addBatch(p, target - held, location, expiry, null).number;
        } else if (target < held) {
            int rest = held - target;
            rest -= take(p, rest, false);
            take(p, rest, true);
        }
        return obj("success", true, "message", "Saved", "batchNumber", batchNumber, "quantity", p.left());
    }

    /** A sent value replaces the stored one unless it is missing or blank. */
    private static String keep(String stored, String sent) {
        return sent == null || sent.trim().isEmpty() ? stored : sent.trim();
    }

    Batch addBatch(Product p, int quantity, String location, LocalDate expiry, String number) {
        Batch b = new Batch(number != null ? number : nextBatchNumber(p.category), expiry, location);
        b.stocked = quantity;
        if (STOCKROOM.equals(location)) b.stockroom = quantity;
        else b.display = quantity;
        p.batches.add(b);
        return b;
    }

    /** The prefix ToInventoryDialog.generateBatchNumber makes, then the store's next number for it. */
    private String nextBatchNumber(String category) {
        String prefix = category == null ? "" : category.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        if (prefix.isEmpty()) prefix = "GEN";
        else if (prefix.length() > 4) prefix = prefix.substring(0, 4);
        int last = 0;
        for (Product p : products.values()) {
            for (Batch b : p.batches) {
                if (b.number.startsWith(prefix + "-") && b.number.substring(prefix.length() + 1).matches("\\d+")) {
                    last = Math.max(last, Integer.parseInt(b.number.substring(prefix.length() + 1)));
                }
            }
        }
        return String.format(Locale.US, "%s-%05d", prefix, last + 1);
    }

    /** Takes up to n units from the display (or stockroom) part of the batches, earliest expiry first. */
    private static int take(Product p, int n, boolean fromDisplay) {
        int taken = 0;
        for (Batch b : p.fefo()) {
            int m = Math.min(n - taken, fromDisplay ? b.display : b.stockroom);
            if (fromDisplay) b.display -= m;
            else b.stockroom -= m;
            taken += m;
        }
        return taken;
    }

    /** POST /api/products/:barcode/location: moves units to the location from the other one, earliest expiry first. */
    void move(String barcode, String location, int quantity) {
        Product p = products.get(barcode);
        if (p == null) throw fail(404, "Product not found");
        boolean toDisplay = DISPLAY.equals(location);
        if (!toDisplay && !STOCKROOM.equals(location)) throw fail(400, "Unknown location: " + location);
        if (quantity < 1) throw fail(400, "Quantity must be at least 1");
        int available = toDisplay ? p.stockroom() : p.display();
        if (quantity > available) {
            throw fail(400, "Only " + available + " " + p.name + " in " + (toDisplay ? STOCKROOM : DISPLAY));
        }
        int rest = quantity;
        for (Batch b : p.fefo()) {
            int m = Math.min(rest, toDisplay ? b.stockroom : b.display);
            b.stockroom += toDisplay ? -m : m;
            b.display += toDisplay ? m : -m;
            rest -= m;
        }
    }

    /** POST /api/sales. */
    JSONObject checkout(JSONArray items, String paymentMethod, double amountReceived, LocalDateTime now) throws JSONException {
        if (items == null || items.length() == 0) throw fail(400, "The cart is empty");
        Map<Product, Integer> wanted = new LinkedHashMap<>();
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Product p = products.get(item.optString("barcode"));
            if (p == null) throw fail(400, item.optString("name", item.optString("barcode")) + " isn't in the inventory");
            int quantity = item.optInt("quantity");
            if (quantity < 1) throw fail(400, "Quantity must be at least 1");
            wanted.merge(p, quantity, Integer::sum);
            lines.add(new Line(p, quantity, item.has("unitPrice") ? item.optDouble("unitPrice") : price(p)));
        }
        for (Map.Entry<Product, Integer> e : wanted.entrySet()) {
            int display = e.getKey().display();
            if (e.getValue() > display) throw fail(400, "Only " + display + " " + e.getKey().name + " left on display");
        }
        double total = total(lines);
        if (amountReceived + 0.005 < total) throw fail(400, "Amount received is less than the total");
        for (Map.Entry<Product, Integer> e : wanted.entrySet()) take(e.getKey(), e.getValue(), true);
        Sale sale = record(now, lines, paymentMethod, amountReceived);
        return obj("success", true, "receiptNumber", sale.receipt, "subtotal", total, "discount", 0,
                "total", total, "paymentMethod", paymentMethod, "amountReceived", amountReceived,
                "change", round2(amountReceived - total));
    }

    /** Records a sale (stock is the caller's business); amountReceived below 0 means exact change. */
    Sale record(LocalDateTime time, List<Line> lines, String paymentMethod, double amountReceived) {
        double total = total(lines);
        long sameDay = sales.stream().filter(s -> s.time.toLocalDate().equals(time.toLocalDate())).count();
        String receipt = String.format(Locale.US, "RCPT-%s-%04d", time.format(DateTimeFormatter.BASIC_ISO_DATE), sameDay + 1);
        Sale sale = new Sale(receipt, time, lines, paymentMethod, total, amountReceived < 0 ? total : amountReceived);
        sales.add(sale);
        sales.sort(Comparator.comparing(s -> s.time));
        return sale;
    }

    private static double total(List<Line> lines) {
        return round2(lines.stream().mapToDouble(l -> l.unitPrice * l.quantity).sum());
    }

    static double price(Product p) {
        try {
            return p.sellingPrice == null ? 0 : Double.parseDouble(p.sellingPrice);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static final Pattern YMD = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})");
    private static final Pattern NUMERIC = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{2}|\\d{4})");
    private static final Pattern NAMED = Pattern.compile("([A-Za-z]{3,})\\.?\\s+(?:(\\d{1,2}),?\\s+)?(\\d{4})");

    /**
     * Reads an expiry as yyyy-MM-dd or in ExpiryDateParser's forms: "October 27, 2026",
     * "October 2026" (the month's last day), or digits as found ("12/30/2027", "3/7/24": month
     * first unless the first number can't be a month). Blank means no expiry.
     */
    static LocalDate parseExpiry(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String s = text.trim();
        try {
            Matcher m = YMD.matcher(s);
            if (m.matches()) return LocalDate.of(num(m, 1), num(m, 2), num(m, 3));
            m = NUMERIC.matcher(s);
            if (m.matches()) {
                int a = num(m, 1), b = num(m, 2), year = year(m.group(3));
                return a > 12 ? LocalDate.of(year, b, a) : LocalDate.of(year, a, b);
            }
            m = NAMED.matcher(s);
            if (m.matches()) {
                Month month = month(m.group(1));
                int year = year(m.group(3));
                return m.group(2) == null ? YearMonth.of(year, month).atEndOfMonth() : LocalDate.of(year, month, num(m, 2));
            }
        } catch (DateTimeException | IllegalArgumentException ignored) {
            // falls through to the refusal
        }
        throw fail(400, "Couldn't read the expiry date \"" + text + "\"");
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    private static int year(String digits) {
        return digits.length() == 2 ? 2000 + Integer.parseInt(digits) : Integer.parseInt(digits);
    }

    private static Month month(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        for (Month month : Month.values()) {
            if (month.name().startsWith(upper)) return month;
        }
        throw new IllegalArgumentException(name);
    }
}
