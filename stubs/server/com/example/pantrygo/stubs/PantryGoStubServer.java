/*
 * Stand-in for the PantryGo app's REST server, which can't be had: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) serving the paths, methods and JSON keys that
 * PantryGoApiClient uses, with all data in memory and every answer computed from it. Mail is not
 * sent: each one-time code is printed to stdout (and PantryGoStubServer.lastCode returns it).
 *
 * Run (after mvn test-compile; port 8080 by default; prints its URL, runs until killed):
 *   mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.example.pantrygo.stubs.PantryGoStubServer
 *       -Dexec.args="--port 8080 stubs/server/sample-store.json"
 * or java -cp target/test-classes:<android-all jar, for org.json> com.example.pantrygo.stubs.PantryGoStubServer [--port N] [seed.json]
 *
 * Seed (the file on the command line, or load(json); stubs/server/sample-store.json is one):
 * {"users":[{"email":"owner@shop.test","username":"owner","password":"secret1","role":"Admin",
 *            "storeName":"Corner Store","firstName":"Ana","lastName":"Cruz","address":"...",
 *            "phone":"09171234567","hours":"...","alert_days_before":3,"expiry_alerts":1},
 *           {"email":"clerk@shop.test","username":"clerk","password":"secret1","role":"Clerk","owner":"owner"}],
 *  "products":[{"owner":"owner","barcode":"4800001","name":"Fresh Milk","category":"Dairy","unit":"pcs",
 *               "selling_price":95,"cost_price":80,"quantity":10,"stocked_quantity":20,
 *               "location":"On Display","expiry_date":"2027-01-05","batch_number":"DAIR-00001"}],
 *  "sales":[{"owner":"owner","date":"2026-12-01 10:30","paymentMethod":"Cash",
 *            "items":[{"barcode":"4800001","quantity":2,"unitPrice":95}]}]}
 * - role is Admin (the default; each Admin owns a store of its own), Clerk or Stockroom; "owner"
 *   (a username, also one loaded earlier) defaults to the seed's first Admin, else the server's.
 *   Seeded users are active (no code needed); the store fields and alert preferences
 *   (alert_days_before 3, expiry_alerts 1 by default) are optional.
 * - each product entry is one batch of its barcode (repeat the barcode for more batches; fields
 *   left out keep the earlier entry's): quantity left, stocked_quantity as received (defaults to
 *   quantity), location "On Display" (default) or "Stockroom", expiry_date in any form
 *   POST /api/products takes, batch_number generated if absent.
 * - a sale takes each price from the product unless "unitPrice" is given and needs no stock;
 *   date is "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (noon); paymentMethod defaults to Cash.
 *
 * Limits: nothing is persisted; a token lasts until the server forgets it (reset, restart, or the
 * user's removal); codes never expire and stay valid until a password reset uses them or a new
 * code replaces them; "now" is the machine's local clock; no roles are enforced beyond the staff
 * rules; there is no ticket reply, preference or product-delete endpoint, as the app calls none.
 * Rules chosen here: a summary compares the whole day, week (Monday to Sunday) or month with the
 * whole one before; insights and stock recommendations need 14 days since the first sale; needs
 * and the revenue forecast scale the last 90 days' sales to next month's length; a checkout sells
 * display units earliest expiry first, expired ones included, at the prices the cart sends.
 */
package com.example.pantrygo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class PantryGoStubServer {

    private final HttpServer http;
    private final Random random = new Random();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private int lastUserId, lastStoreId;

    private static final class User {
        final int id;
        final String email, username, role;
        final StubStore store;
        String password, firstName, lastName, code, photoType;
        boolean active, codeValid;
        byte[] photo;
        int expiryAlerts = 1, alertDaysBefore = 3;
        final Set<String> dismissed = new HashSet<>();
        /** Newest first. */
        final List<JSONObject> tickets = new ArrayList<>();

        User(int id, String email, String username, String password, String role, StubStore store) {
            this.id = id;
            this.email = email;
            this.username = username;
            this.password = password;
            this.role = role;
            this.store = store;
        }
    }

    /** An answer other than success: its HTTP status and "message". */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static Fail fail(int status, String message) {
        return new Fail(status, message);
    }

    /** A JSON object of key, value pairs; a null value leaves its key out. */
    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    /** The string at key, or null when it is missing or JSON null. */
    static String str(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private PantryGoStubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on the port (0 = a free one) of 127.0.0.1. */
    public static PantryGoStubServer start(int port) throws IOException {
        return new PantryGoStubServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets all data: users, tokens, stores with their products, sales, tickets and photos. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        lastUserId = 0;
        lastStoreId = 0;
    }

    /** The last one-time code "mailed" to the account with that email or username, or null. */
    public synchronized String lastCode(String emailOrUsername) {
        User u = find(emailOrUsername);
        return u == null ? null : u.code;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String seedFile = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) port = Integer.parseInt(args[++i]);
            else seedFile = args[i];
        }
        PantryGoStubServer server = start(port);
        if (seedFile != null) server.load(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        System.out.println("PantryGo stand-in REST server at " + server.url());
    }

    // --- HTTP ---

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            URI uri = exchange.getRequestURI();
            String method = exchange.getRequestMethod();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) {
                if ("GET".equals(method) && "/api/auth/profile-photo".equals(uri.getPath())) {
                    User me = signedIn(token);
                    if (me.photo == null) throw fail(404, "No profile photo");
                    out = me.photo;
                    type = me.photoType;
                } else {
                    out = route(method, uri.getPath(), query(uri), body, token).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = error("Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error("Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static byte[] error(String message) {
        try {
            return obj("success", false, "message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() == null) return query;
        for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int intParam(Map<String, String> query, String key, int fallback) {
        try {
            return Integer.parseInt(query.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JSONObject ok(Object... keysAndValues) throws JSONException {
        JSONObject json = obj(keysAndValues);
        json.put("success", true);
        return json;
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject body, String token) throws JSONException {
        switch (method + " " + path) {
            case "POST /api/auth/signup": return signup(body);
            case "POST /api/otp/request": return requestCode(body.optString("email").trim());
            case "POST /api/otp/verify": return verify(body);
            case "POST /api/auth/login": return login(body);
            case "POST /api/auth/reset-password": return resetPassword(body);
            case "GET /api/time": return ok("today", LocalDate.now().format(StubStore.DAY));
            default: break;
        }
        User me = signedIn(token);
        StubStore store = me.store;
        LocalDate today = LocalDate.now();
        switch (method + " " + path) {
            case "GET /api/auth/me": return ok("storeId", store.id, "storeName", store.name, "email", me.email,
                    "username", me.username, "firstName", me.firstName, "lastName", me.lastName, "role", me.role,
                    "address", store.address, "phone", store.phone, "hours", store.hours);
            case "POST /api/auth/profile": return profile(me, body);
            case "PUT /api/auth/profile-photo": return photo(me, body);
            case "GET /api/auth/staff": return staff(me);
            case "POST /api/auth/staff": return addStaff(me, body);
            case "GET /api/products": return ok("products", store.productList(q.get("category"), q.get("location")));
            case "POST /api/products": return store.save(body);
            case "POST /api/sales": return store.checkout(body.optJSONArray("items"), body.optString("paymentMethod", "Cash"),
                    body.optDouble("amountReceived", 0), LocalDateTime.now());
            case "GET /api/sales/recent": return ok("transactions", StubReports.recent(store, intParam(q, "limit", 10)));
            case "GET /api/sales/summary": return StubReports.summary(store, q.getOrDefault("period", "today"), today);
            case "GET /api/insights/product-velocity": return StubReports.velocity(store, intParam(q, "days", 30), today);
            case "GET /api/insights/weekday-patterns": return StubReports.weekdays(store, today);
            case "GET /api/predictive/categories": return ok("data", StubReports.categoryForecast(store, today));
            case "GET /api/predictive/sales": return ok("data", StubReports.salesForecast(store, today));
            case "GET /api/notifications":
                return ok("notifications", StubReports.notifications(store, me.dismissed, me.alertDaysBefore, today));
            case "POST /api/notifications/dismiss-all": {
                JSONArray shown = StubReports.notifications(store, me.dismissed, me.alertDaysBefore, today);
                for (int i = 0; i < shown.length(); i++) me.dismissed.add(shown.getJSONObject(i).getString("id"));
                return ok("message", shown.length() + " dismissed");
            }
            case "GET /api/notifications/preferences":
                return ok("preferences", obj("expiry_alerts", me.expiryAlerts, "alert_days_before", me.alertDaysBefore));
            case "POST /api/support": return submitTicket(me, body);
            case "GET /api/support/my": return ok("data", new JSONArray(me.tickets));
            default: break;
        }
        if (path.startsWith("/api/products/")) {
            String rest = path.substring("/api/products/".length());
            if ("GET".equals(method) && !rest.contains("/")) return store.productAnswer(rest);
            if ("POST".equals(method) && rest.endsWith("/location")) {
                store.move(rest.substring(0, rest.length() - "/location".length()), body.optString("location"), body.optInt("quantity"));
                return ok("message", "Moved");
            }
        }
        if ("DELETE".equals(method) && path.startsWith("/api/auth/staff/")) {
            return removeStaff(me, path.substring("/api/auth/staff/".length()));
        }
        throw fail(404, "Not found: " + method + " " + path);
    }

    // --- Accounts ---

    private User signedIn(String token) {
        User me = token == null ? null : tokens.get(token);
        if (me == null) throw fail(401, "Your session has ended. Please log in again.");
        return me;
    }

    /** The account with that email or username (either ignoring case). */
    private User find(String identifier) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(identifier) || u.username.equalsIgnoreCase(identifier)) return u;
        }
        return null;
    }

    /** As find, or the owner of the store with that phone. */
    private User findForCode(String identifier) {
        User u = find(identifier);
        if (u != null) return u;
        for (User owner : users) {
            if ("Admin".equals(owner.role) && identifier.equals(owner.store.phone)) return owner;
        }
        return null;
    }

    private User addUser(String email, String username, String password, String role, StubStore store, boolean active) {
        if (email.isEmpty() || username.isEmpty() || password.isEmpty()) throw fail(400, "Email, username and password are required");
        if (find(email) != null) throw fail(409, "That email is already registered");
        if (find(username) != null) throw fail(409, "That username is taken");
        User u = new User(++lastUserId, email, username, password, role, store);
        u.active = active;
        users.add(u);
        return u;
    }

    private StubStore newStore() {
        return new StubStore(String.format(Locale.US, "PG-%04d", ++lastStoreId));
    }

    private void sendCode(User u) {
        u.code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        u.codeValid = true;
        System.out.println("[PantryGo stand-in mail] one-time code for " + u.email + ": " + u.code);
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return token;
    }

    /** A new owner (Admin) of a new store, pending until the mailed code is verified. */
    private JSONObject signup(JSONObject body) throws JSONException {
        String email = body.optString("email").trim();
        String username = body.optString("username").trim();
        // An unverified sign-up with the same email or username gives way to the new one.
        users.removeIf(u -> !u.active && (u.email.equalsIgnoreCase(email) || u.username.equalsIgnoreCase(username)));
        User u = addUser(email, username, body.optString("password"), "Admin", newStore(), false);
        sendCode(u);
        return ok("message", "We sent a code to " + email);
    }

    private JSONObject requestCode(String identifier) throws JSONException {
        User u = findForCode(identifier);
        if (u == null) throw fail(404, "No account matches that email, phone or username");
        sendCode(u);
        return ok("message", "We sent a code to " + u.email);
    }

    private User checkCode(String identifier, String code) {
        User u = findForCode(identifier);
        if (u == null || !u.codeValid || !u.code.equals(code)) throw fail(400, "That code is incorrect");
        return u;
    }

    private JSONObject verify(JSONObject body) throws JSONException {
        User u = checkCode(body.optString("email").trim(), body.optString("code").trim());
        u.active = true;
        return ok("token", newToken(u), "storeName", u.store.name);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        User u = find(body.optString("identifier").trim());
        if (u == null || !u.password.equals(body.optString("password"))) {
            throw fail(400, "Incorrect email/username or password");
        }
        if (!u.active) throw fail(403, "Verify your email first with the code we sent you");
        return ok("token", newToken(u), "storeName", u.store.name, "role", u.role);
    }

    private JSONObject resetPassword(JSONObject body) throws JSONException {
        User u = checkCode(body.optString("email").trim(), body.optString("code").trim());
        String password = body.optString("newPassword");
        if (password.isEmpty()) throw fail(400, "Enter a new password");
        u.password = password;
        u.codeValid = false;
        return ok("message", "Password updated");
    }

    /** Stores either form the app sends: store name with the owner's names, or the store's details. */
    private JSONObject profile(User me, JSONObject body) throws JSONException {
        String storeName = body.optString("storeName").trim();
        if (storeName.isEmpty()) throw fail(400, "Store name is required");
        me.store.name = storeName;
        if (body.has("firstName")) me.firstName = str(body, "firstName");
        if (body.has("lastName")) me.lastName = str(body, "lastName");
        if (body.has("address")) me.store.address = str(body, "address");
        if (body.has("phone")) me.store.phone = str(body, "phone");
        if (body.has("hours")) me.store.hours = str(body, "hours");
        return ok("message", "Profile saved");
    }

    private JSONObject photo(User me, JSONObject body) throws JSONException {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(body.optString("photo"));
        } catch (IllegalArgumentException e) {
            throw fail(400, "The photo isn't valid base64");
        }
        if (bytes.length == 0) throw fail(400, "No photo was sent");
        me.photo = bytes;
        me.photoType = body.optString("mimeType", "image/jpeg");
        return ok("message", "Photo saved");
    }

    private JSONObject staff(User me) throws JSONException {
        JSONArray array = new JSONArray();
        for (User u : users) {
            if (u.store == me.store) {
                array.put(obj("id", u.id, "username", u.username, "email", u.email, "role", u.role, "isYou", u == me));
            }
        }
        return ok("staff", array);
    }

    private JSONObject addStaff(User me, JSONObject body) throws JSONException {
        if (!"Admin".equals(me.role)) throw fail(403, "Only the store owner can add staff");
        String role = body.optString("role");
        if (!"Clerk".equals(role) && !"Stockroom".equals(role)) throw fail(400, "Staff role must be Clerk or Stockroom");
        addUser(body.optString("email").trim(), body.optString("username").trim(), body.optString("password"), role, me.store, true);
        return ok("message", "Account created");
    }

    private JSONObject removeStaff(User me, String id) throws JSONException {
        if (!"Admin".equals(me.role)) throw fail(403, "Only the store owner can remove staff");
        User target = users.stream().filter(u -> String.valueOf(u.id).equals(id) && u.store == me.store)
                .findFirst().orElseThrow(() -> fail(404, "No such staff member"));
        if (target == me) throw fail(400, "You can't remove yourself");
        users.remove(target);
        tokens.values().removeIf(u -> u == target);
        return ok("message", "Removed");
    }

    private JSONObject submitTicket(User me, JSONObject body) throws JSONException {
        String subject = body.optString("subject").trim();
        String message = body.optString("message").trim();
        if (subject.isEmpty() || message.isEmpty()) throw fail(400, "Subject and message are required");
        me.tickets.add(0, obj("ticket_type", body.optString("ticket_type", "Help Request"), "category", str(body, "category"),
                "subject", subject, "message", message, "status", "Open",
                "created_at", LocalDateTime.now().format(StubStore.MINUTE)));
        return ok("message", "Sent");
    }

    // --- Seed ---

    /** Adds the users, products and sales of a seed (format at the top of this file). */
    public synchronized void load(String seedJson) {
        try {
            JSONObject seed = new JSONObject(seedJson);
            List<JSONObject> seedUsers = list(seed.optJSONArray("users"));
            User firstAdmin = null;
            for (JSONObject s : seedUsers) {
                if (!"Admin".equals(s.optString("role", "Admin"))) continue;
                User u = addSeedUser(s, "Admin", newStore());
                u.store.name = str(s, "storeName");
                u.store.address = str(s, "address");
                u.store.phone = str(s, "phone");
                u.store.hours = str(s, "hours");
                if (firstAdmin == null) firstAdmin = u;
            }
            for (User u : users) {
                if (firstAdmin == null && "Admin".equals(u.role)) firstAdmin = u;
            }
            for (JSONObject s : seedUsers) {
                String role = s.optString("role", "Admin");
                if (!"Admin".equals(role)) addSeedUser(s, role, owner(s, firstAdmin).store);
            }
            for (JSONObject s : list(seed.optJSONArray("products"))) {
                StubStore store = owner(s, firstAdmin).store;
                String barcode = s.getString("barcode");
                StubStore.Product p = store.products.computeIfAbsent(barcode, StubStore.Product::new);
                p.name = s.optString("name", p.name);
                p.category = s.optString("category", p.category);
                p.unit = s.optString("unit", p.unit);
                p.sellingPrice = s.optString("selling_price", p.sellingPrice);
                p.costPrice = s.optString("cost_price", p.costPrice);
                int quantity = s.optInt("quantity");
                StubStore.Batch b = store.addBatch(p, quantity, s.optString("location", StubStore.DISPLAY),
                        StubStore.parseExpiry(str(s, "expiry_date")), str(s, "batch_number"));
                b.stocked = s.optInt("stocked_quantity", quantity);
            }
            for (JSONObject s : list(seed.optJSONArray("sales"))) {
                StubStore store = owner(s, firstAdmin).store;
                String date = s.getString("date");
                LocalDateTime time = date.length() == 10 ? LocalDate.parse(date).atTime(12, 0)
                        : LocalDateTime.parse(date, StubStore.MINUTE);
                List<StubStore.Line> lines = new ArrayList<>();
                for (JSONObject item : list(s.getJSONArray("items"))) {
                    StubStore.Product p = store.products.get(item.getString("barcode"));
                    if (p == null) throw new IllegalArgumentException("sale of unknown barcode " + item.getString("barcode"));
                    lines.add(new StubStore.Line(p, item.getInt("quantity"),
                            item.has("unitPrice") ? item.getDouble("unitPrice") : StubStore.price(p)));
                }
                store.record(time, lines, s.optString("paymentMethod", "Cash"), -1);
            }
        } catch (JSONException | RuntimeException e) {
            throw new IllegalArgumentException("Bad seed: " + e.getMessage(), e);
        }
    }

    private User addSeedUser(JSONObject s, String role, StubStore store) {
        User u = addUser(s.optString("email"), s.optString("username"), s.optString("password"), role, store, true);
        u.firstName = str(s, "firstName");
        u.lastName = str(s, "lastName");
        u.expiryAlerts = s.optInt("expiry_alerts", 1);
        u.alertDaysBefore = s.optInt("alert_days_before", 3);
        return u;
    }

    private User owner(JSONObject s, User firstAdmin) {
        User owner = s.has("owner") ? find(s.optString("owner")) : firstAdmin;
        if (owner == null) throw new IllegalArgumentException("no owner for " + s);
        return owner;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }
}
