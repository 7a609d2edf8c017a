/*
 * Static client for the store backend's JSON HTTP API, which also holds the signed-in session.
 * init loads the token, store name and role from private SharedPreferences, and the setters write
 * each value to memory and to disk. Each public call builds a JSON body and passes it to request,
 * which runs on one shared background thread using the token captured at call time. Each server
 * response reaches the caller's interface on the main thread, parsed into model objects with
 * defaults for missing fields; transport errors and bodies that are not JSON become a connection
 * message. When request gets a 401 for the still-current token, it clears the session and opens
 * the login screen instead of calling the caller back.
 */
package com.example.pantrygo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PantryGoApiClient {

    /**
     * Read once when the class loads, so setting the pantrygo.api.url system property afterwards
     * has no effect. Every path is appended directly, so paths begin with "/" and the base must
     * not end with one.
     */
    private static final String BASE_URL = System.getProperty("pantrygo.api.url", "https://pantrygo-api.example");

    /**
     * One worker thread runs requests and photo downloads strictly one at a time, in the order
     * they were submitted. A slow call delays every later one, and results are posted in that same
     * order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * All results and the expired-session handling are posted through this handler, so caller
     * callbacks run on the UI thread and may touch views directly.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Application context rather than an activity, so holding it statically keeps no screen alive.
     * It is null until init runs, and in that case handleExpiredSession does nothing.
     */
    private static Context appContext;
    /**
     * Null before init; until then the setters change only the in-memory fields and nothing is
     * persisted.
     */
    private static SharedPreferences prefs;

    /**
     * Volatile because login callbacks write it on the main thread while request reads it on
     * whatever thread queues a call. Being non-null is the only test isLoggedIn applies.
     */
    private static volatile String authToken;
    /**
     * Compared by exact, case-sensitive string in the is... checks; null means no role and makes
     * all of them false.
     */
    private static volatile String role;

    private static final String PREFS_NAME = "pantrygo_session";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_STORE_NAME = "store_name";
    private static final String PREF_ROLE = "role";
    /**
     * Cached store name for getStoreName, updated by login, OTP verification, profile submits and
     * refreshStoreName.
     */
    private static volatile String storeName;

    /** Restores the saved session. */
    public static void init(Context context) {
        // Must run before any request that should carry a saved session, otherwise authToken stays
        // null and requests go out without an Authorization header. Calling it again reloads the
        // values from disk, replacing anything that was set only in memory.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        authToken = prefs.getString(PREF_TOKEN, null);
        storeName = prefs.getString(PREF_STORE_NAME, null);
        role = prefs.getString(PREF_ROLE, null);
    }

    /**
     * Sets memory first, so the next queued request picks the new token up at once; apply writes
     * to disk asynchronously, and putting null removes the key, so a cleared session also restores
     * as logged out.
     */
    private static void setToken(String token) {
        authToken = token;
        if (prefs != null) prefs.edit().putString(PREF_TOKEN, token).apply();
    }

    /**
     * Same pattern as setToken: memory first, then an asynchronous prefs write, with null removing
     * the stored name.
     */
    private static void setStoreName(String name) {
        storeName = name;
        if (prefs != null) prefs.edit().putString(PREF_STORE_NAME, name).apply();
    }

    public static String getStoreName() { return storeName; }

    /**
     * Same pattern again for the role; getProfile and login can both overwrite it with whatever
     * the server sends.
     */
    private static void setRole(String newRole) {
        role = newRole;
        if (prefs != null) prefs.edit().putString(PREF_ROLE, newRole).apply();
    }

    public static String getRole() { return role; }
    /**
     * Exact matches against the three role strings; any other value, including a different letter
     * case, counts as none of them.
     */
    public static boolean isAdmin() { return "Admin".equals(role); }
    public static boolean isClerk() { return "Clerk".equals(role); }
    public static boolean isStockroom() { return "Stockroom".equals(role); }

    /**
     * Only checks that a token is stored, not that the server still accepts it; a stale token
     * shows up when a request comes back with 401.
     */
    public static boolean isLoggedIn() {
        return authToken != null;
    }

    /**
     * Clears all three values in memory and on disk; handleExpiredSession uses it as well.
     */
    public static void clearSession() {
        setToken(null);
        setStoreName(null);
        setRole(null);
    }

    /**
     * Outcome for calls whose success carries no data. onFailure receives the server's message
     * field or a fixed fallback text.
     */
    public interface Callback {
        void onSuccess();
        void onFailure(String message);
    }

    public static void requestOtp(String email, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (Exception e) {
            // put only throws for a null key or a non-finite number, so this branch is rare; when
            // it does fire, the callback runs synchronously on the calling thread rather than
            // through the main handler.
            callback.onFailure("Internal error");
            return;
        }
        // Delegates to post, so a body with success true counts as done; nothing is stored
        // locally.
        post("/api/otp/request", body, callback);
    }

    public static void verifyOtp(String email, String code, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("code", code);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/otp/verify", body, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                // Success is decided by the body's success flag alone, not by the HTTP status.
                if (json.optBoolean("success", false)) {
                    setToken(optNullableString(json, "token"));
                    setStoreName(optNullableString(json, "storeName"));
                    // Unlike login, a successful verification always stores the role Admin,
                    // whatever the response contains, along with the returned token and store
                    // name.
                    setRole("Admin");
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }
            // Reached for connection failures, timeouts and response bodies that are not JSON.
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void signup(String email, String username, String password, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("username", username);
            body.put("password", password);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // Signup stores no session data, so isLoggedIn is unchanged by it.
        post("/api/auth/signup", body, callback);
    }

    public static void login(String identifier, String password, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("identifier", identifier);
            body.put("password", password);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        // Token, store name and role all come from the response, so the server decides which of
        // the is... checks will be true.
        request("POST", "/api/auth/login", body, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // A missing or JSON-null token field stores null, so isLoggedIn stays false
                    // even though onSuccess follows.
                    setToken(optNullableString(json, "token"));
                    setStoreName(optNullableString(json, "storeName"));
                    setRole(optNullableString(json, "role"));
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void resetPassword(String email, String code, String newPassword, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("code", code);
            body.put("newPassword", newPassword);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // The code travels alongside the new password, and the session is left untouched.
        post("/api/auth/reset-password", body, callback);
    }

    /**
     * Uses the same /api/auth/me call as getProfile but caches and returns only the store name;
     * the cached role is not touched here.
     */
    public static void refreshStoreName(StringCallback callback) {
        get("/api/auth/me", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // A missing or null name is stored as null, which clears the cached value.
                    String name = optNullableString(json, "storeName");
                    setStoreName(name);
                    callback.onSuccess(name);
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void completeSetupProfile(String storeName, String firstName, String lastName, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("storeName", storeName);
            body.put("firstName", firstName);
            body.put("lastName", lastName);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // completeSetupProfile and updateStoreProfile share submitProfile and differ only in which
        // fields go into the body.
        submitProfile(body, storeName, callback);
    }

    public static void updateStoreProfile(String storeName, String address, String phone, String hours, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("storeName", storeName);
            body.put("address", address);
            body.put("phone", phone);
            body.put("hours", hours);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        submitProfile(body, storeName, callback);
    }

    private static void submitProfile(JSONObject body, String storeName, Callback callback) {
        request("POST", "/api/auth/profile", body, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // On success the cached store name becomes the value the caller sent, not one
                    // read back from the response, so getStoreName reflects the edit without
                    // another fetch.
                    setStoreName(storeName);
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Receives a decoded image, or null when there is none; there is no separate failure method.
     */
    public interface PhotoCallback {
        void onResult(Bitmap bitmap);
    }

    public static void uploadProfilePhoto(String base64Photo, String mimeType, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("photo", base64Photo);
            body.put("mimeType", mimeType);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        // Sent as PUT, so it calls request directly, since post always issues POST; the photo
        // travels as a base64 string next to its MIME type.
        request("PUT", "/api/auth/profile-photo", body, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) callback.onSuccess();
                else callback.onFailure(json.optString("message", "Couldn't save the photo"));
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /** Fetches the current user's profile photo. Result is null on any non-200 response or when the request fails. */
    public static void getProfilePhoto(PhotoCallback callback) {
        // Captured before queueing, as request does, so a login or logout after this call does not
        // change the header that is sent.
        String token = authToken;
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BASE_URL + "/api/auth/profile-photo");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);

                // Bypasses request because a successful body is image bytes, not JSON; as a result
                // a 401 here only yields null and does not end the session.
                int status = connection.getResponseCode();
                if (status == 200) {
                    // decodeStream returns null for data it cannot decode, which reaches the
                    // caller the same way as a missing photo.
                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    postToMain(() -> callback.onResult(bitmap));
                } else {
                    postToMain(() -> callback.onResult(null));
                }
            } catch (Exception e) {
                // Covers connect and read timeouts after 8000 ms and any other I/O error.
                postToMain(() -> callback.onResult(null));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    public interface StringCallback {
        void onSuccess(String value);
        void onFailure(String message);
    }

    public interface ProfileCallback {
        void onSuccess(UserProfile profile);
        void onFailure(String message);
    }

    public static void getProfile(ProfileCallback callback) {
        get("/api/auth/me", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // storeId, email and username fall back to empty strings, while the other
                    // fields stay null when absent. A profile without a role therefore clears the
                    // cached role through the setRole call, making every is... check false.
                    UserProfile profile = new UserProfile(
                            json.optString("storeId", ""),
                            optNullableString(json, "storeName"),
                            json.optString("email", ""),
                            json.optString("username", ""),
                            optNullableString(json, "firstName"),
                            optNullableString(json, "lastName"),
                            optNullableString(json, "role"),
                            optNullableString(json, "address"),
                            optNullableString(json, "phone"),
                            optNullableString(json, "hours")
                    );
                    // Keep the cached role in sync with the server.
                    setRole(profile.role);
                    callback.onSuccess(profile);
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void getServerDate(StringCallback callback) {
        get("/api/time", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                // Returns the server's today field as text, an empty string if it is missing;
                // nothing is parsed here.
                if (json.optBoolean("success", false)) callback.onSuccess(json.optString("today"));
                else callback.onFailure(json.optString("message", "Something went wrong"));
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Three outcomes so callers can tell an unknown barcode apart from a failed lookup.
     */
    public interface ProductCallback {
        void onFound(ProductEntity product);
        void onNotFound();
        void onError(String message);
    }

    public static void findProductByBarcode(String barcode, ProductCallback callback) {
        get("/api/products/" + barcode, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                // Checked before the success flag, so any 404 counts as not found whatever its
                // body says.
                if (status == 404) {
                    callback.onNotFound();
                    return;
                }
                if (!json.optBoolean("success", false)) {
                    callback.onError(json.optString("message", "Something went wrong"));
                    return;
                }
                try {
                    // getJSONObject throws when product is missing or not an object, which lands
                    // in the catch as a bad response.
                    callback.onFound(parseProduct(json.getJSONObject("product")));
                } catch (Exception e) {
                    callback.onError("Bad response from server");
                }
            }
            public void onNetworkError() {
                callback.onError("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface ProductListCallback {
        void onSuccess(List<ProductEntity> products);
        void onFailure(String message);
    }

    /** Lists the store's products, optionally filtered by category and/or location. */
    public static void listProducts(String category, String location, ProductListCallback callback) {
        StringBuilder path = new StringBuilder("/api/products");
        // The first parameter gets "?" and a second one "&". For example, category Dairy and
        // location Back Room give /api/products?category=Dairy&location=Back+Room, because
        // URLEncoder turns spaces into "+". A null filter is left out, but an empty string still
        // adds "category=".
        String separator = "?";
        try {
            if (category != null) {
                path.append(separator).append("category=")
                        .append(URLEncoder.encode(category, "UTF-8"));
                separator = "&";
            }
            if (location != null) {
                path.append(separator).append("location=")
                        .append(URLEncoder.encode(location, "UTF-8"));
            }
        } catch (Exception ignored) {
            // UTF-8 is always supported; the request goes out with whatever was appended so far
        }

        get(path.toString(), new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                    return;
                }
                try {
                    JSONArray array = json.getJSONArray("products");
                    List<ProductEntity> products = new ArrayList<>();
                    // An element that is not an object makes getJSONObject throw, so one bad entry
                    // fails the whole list instead of being skipped.
                    for (int i = 0; i < array.length(); i++) products.add(parseProduct(array.getJSONObject(i)));
                    callback.onSuccess(products);
                } catch (Exception e) {
                    callback.onFailure("Bad response from server");
                }
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Reports the batch number and quantity the server recorded for the saved stock.
     */
    public interface ProductSaveCallback {
        void onSuccess(String batchNumber, int quantity);
        void onFailure(String message);
    }

    public static void saveProduct(ProductEntity product, ProductSaveCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // Request fields use camelCase names, while parseProduct reads snake_case names from
            // responses.
            body.put("barcode", product.barcode);
            body.put("name", product.name);
            body.put("category", product.category);
            body.put("unit", product.unit);
            body.put("sellingPrice", product.sellingPrice);
            body.put("costPrice", product.costPrice);
            body.put("expiryDate", product.expiryDate);
            body.put("location", product.location);
            body.put("quantity", product.quantity);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/products", body, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // batchNumber defaults to null and quantity to 0 when the response omits them.
                    callback.onSuccess(json.optString("batchNumber", null), json.optInt("quantity", 0));
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /** Sends a location and quantity update for the product with the given barcode. */
    public static void updateLocation(String barcode, String location, int quantity, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("location", location);
            body.put("quantity", quantity);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // The barcode goes into the path and only location and quantity go into the body; the
        // outcome is handled by post.
        post("/api/products/" + barcode + "/location", body, callback);
    }

    public interface CheckoutCallback {
        void onSuccess(SaleResult sale);
        void onFailure(String message);
    }

    public static void checkout(List<CartItem> items, String paymentMethod, double amountReceived,
                                CheckoutCallback callback) {
        JSONObject body = new JSONObject();
        try {
            JSONArray itemsArray = new JSONArray();
            // Items are serialised in list order. An empty list sends an empty items array, and a
            // null element throws inside the try and reports Internal error.
            for (CartItem item : items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("barcode", item.barcode);
                itemJson.put("name", item.name);
                itemJson.put("unitPrice", item.unitPrice);
                itemJson.put("quantity", item.quantity);
                itemsArray.put(itemJson);
            }
            body.put("items", itemsArray);
            body.put("paymentMethod", paymentMethod);
            body.put("amountReceived", amountReceived);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/sales", body, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // Subtotal, discount, total and change come from the server rather than being
                    // computed here from the cart; each money value defaults to 0 when absent.
                    callback.onSuccess(new SaleResult(
                            json.optString("receiptNumber", ""),
                            json.optDouble("subtotal", 0),
                            json.optDouble("discount", 0),
                            json.optDouble("total", 0),
                            json.optString("paymentMethod", ""),
                            json.optDouble("amountReceived", 0),
                            json.optDouble("change", 0)
                    ));
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface RecentTransactionsCallback {
        void onSuccess(List<RecentTransaction> transactions);
        void onFailure(String message);
    }

    public static void getRecentTransactions(int limit, RecentTransactionsCallback callback) {
        get("/api/sales/recent?limit=" + limit, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load recent transactions"));
                    return;
                }
                List<RecentTransaction> transactions = new ArrayList<>();
                // optJSONArray and optJSONObject let a missing array or a non-object entry be
                // skipped, so this list never fails on bad entries, unlike listProducts.
                JSONArray array = json.optJSONArray("transactions");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject t = array.optJSONObject(i);
                        if (t != null) {
                            transactions.add(new RecentTransaction(
                                    t.optString("receiptNumber", ""),
                                    t.optDouble("total", 0),
                                    t.optString("paymentMethod", ""),
                                    t.optString("createdAt", "")
                            ));
                        }
                    }
                }
                callback.onSuccess(transactions);
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface SalesSummaryCallback {
        void onSuccess(SalesSummary summary);
        void onFailure(String message);
    }

    public static void getSalesSummary(String period, SalesSummaryCallback callback) {
        get("/api/sales/summary?period=" + period, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load the sales report"));
                    return;
                }

                List<TrendPoint> trend = new ArrayList<>();
                JSONArray trendArray = json.optJSONArray("trend");
                if (trendArray != null) {
                    for (int i = 0; i < trendArray.length(); i++) {
                        JSONObject point = trendArray.optJSONObject(i);
                        if (point != null) {
                            // Trend points read the label and value keys, defaulting to an empty
                            // label and 0.
                            trend.add(new TrendPoint(point.optString("label", ""), point.optDouble("value", 0)));
                        }
                    }
                }

                List<TopProduct> topProducts = new ArrayList<>();
                JSONArray productsArray = json.optJSONArray("topProducts");
                if (productsArray != null) {
                    for (int i = 0; i < productsArray.length(); i++) {
                        JSONObject product = productsArray.optJSONObject(i);
                        if (product != null) {
                            topProducts.add(new TopProduct(
                                    product.optString("name", ""),
                                    product.optInt("quantity", 0),
                                    product.optDouble("revenue", 0)
                            ));
                        }
                    }
                }

                // Totals default to 0 and comparisonLabel to an empty string when absent; trend
                // and topProducts are never null, only possibly empty.
                callback.onSuccess(new SalesSummary(
                        json.optDouble("revenue", 0),
                        json.optInt("transactionCount", 0),
                        json.optDouble("avgSale", 0),
                        json.optDouble("percentChange", 0),
                        json.optString("comparisonLabel", ""),
                        trend,
                        topProducts
                ));
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface RecommendedStockCallback {
        void onSuccess(String nextMonthName, List<RecommendedStockItem> items);
        void onFailure(String message);
    }

    /** Top restock picks for next month from the category forecast, largest recommendation first. */
    public static void getRecommendedStock(int limit, RecommendedStockCallback callback) {
        get("/api/predictive/categories", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load stock recommendations"));
                    return;
                }

                JSONObject data = json.optJSONObject("data");
                // Without a data object, the month name is empty and the item list below stays
                // empty.
                String nextMonth = data != null ? data.optString("next_month", "") : "";

                // Items from every category are flattened into one list, keeping only those with
                // recommended_stock above 0; a missing categories or items field contributes
                // nothing.
                List<JSONObject> flattened = new ArrayList<>();
                JSONArray categories = data != null ? data.optJSONArray("categories") : null;
                if (categories != null) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.optJSONObject(i);
                        JSONArray items = category != null ? category.optJSONArray("items") : null;
                        if (items == null) continue;
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.optJSONObject(j);
                            if (item != null && item.optInt("recommended_stock", 0) > 0) {
                                flattened.add(item);
                            }
                        }
                    }
                }

                // Sorts by recommended_stock in descending order by comparing b to a.
                // Collections.sort is stable, so equal counts keep their category-then-item order.
                Collections.sort(flattened, (a, b) -> Integer.compare(
                        b.optInt("recommended_stock", 0),
                        a.optInt("recommended_stock", 0)));

                List<RecommendedStockItem> result = new ArrayList<>();
                // Takes at most limit items, so a limit of 0 or less gives an empty list. For
                // example, counts 12, 5 and 0 become 12 and 5 after filtering, and with limit 1
                // the only row reads "+12 pcs" when no unit is given.
                for (int i = 0; i < Math.min(limit, flattened.size()); i++) {
                    JSONObject item = flattened.get(i);
                    String quantity = "+" + item.optInt("recommended_stock", 0) + " "
                            + item.optString("unit", "pcs");
                    result.add(new RecommendedStockItem(item.optString("product_name", ""), quantity));
                }
                callback.onSuccess(nextMonth, result);
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface SeasonalAlertCallback {
        void onSuccess(String nextMonthName, List<String> topItemNames);
        void onFailure(String message);
    }

    /**
     * Names of next month's top restock picks across all categories.
     * Uses the same forecasting call as {@link #getRecommendedStock}.
     */
    public static void getSeasonalAlert(int itemLimit, SeasonalAlertCallback callback) {
        get("/api/predictive/categories", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load seasonal predictions"));
                    return;
                }

                JSONObject data = json.optJSONObject("data");
                String nextMonth = data != null ? data.optString("next_month", "") : "";

                // Same flattening, filter and sort as getRecommendedStock, so both methods rank
                // the same items; changing the rule in one place without the other would make the
                // two lists disagree.
                List<JSONObject> flattened = new ArrayList<>();
                JSONArray categories = data != null ? data.optJSONArray("categories") : null;
                if (categories != null) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.optJSONObject(i);
                        JSONArray items = category != null ? category.optJSONArray("items") : null;
                        if (items == null) continue;
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.optJSONObject(j);
                            if (item != null && item.optInt("recommended_stock", 0) > 0) {
                                flattened.add(item);
                            }
                        }
                    }
                }

                Collections.sort(flattened, (a, b) -> Integer.compare(
                        b.optInt("recommended_stock", 0),
                        a.optInt("recommended_stock", 0)));

                List<String> topItemNames = new ArrayList<>();
                // Keeps only the product names, in the same descending order.
                for (int i = 0; i < Math.min(itemLimit, flattened.size()); i++) {
                    topItemNames.add(flattened.get(i).optString("product_name", ""));
                }
                callback.onSuccess(nextMonth, topItemNames);
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface SalesForecastCallback {
        void onSuccess(List<TrendPoint> history, String predictedMonthLabel, double predictedRevenue);
        void onFailure(String message);
    }

    /** Revenue history plus next month's predicted revenue. */
    public static void getSalesForecast(SalesForecastCallback callback) {
        get("/api/predictive/sales", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load the revenue forecast"));
                    return;
                }

                JSONObject data = json.optJSONObject("data");
                List<TrendPoint> history = new ArrayList<>();
                JSONArray historyArray = data != null ? data.optJSONArray("history") : null;
                if (historyArray != null) {
                    for (int i = 0; i < historyArray.length(); i++) {
                        JSONObject point = historyArray.optJSONObject(i);
                        if (point != null) {
                            // History points read the revenue key, whereas getSalesSummary trend
                            // points read value.
                            history.add(new TrendPoint(point.optString("label", ""), point.optDouble("revenue", 0)));
                        }
                    }
                }

                JSONObject forecast = data != null ? data.optJSONObject("forecast") : null;
                // A missing forecast object gives an empty label and a predicted revenue of 0.
                String predictedMonthLabel = forecast != null ? forecast.optString("next_month_short", "") : "";
                double predictedRevenue = forecast != null ? forecast.optDouble("predicted_revenue", 0) : 0;

                callback.onSuccess(history, predictedMonthLabel, predictedRevenue);
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface ProductVelocityCallback {
        void onSuccess(boolean hasEnoughData, List<ProductVelocity> fastMoving, List<ProductVelocity> slowMoving);
        void onFailure(String message);
    }

    public static void getProductVelocity(int days, ProductVelocityCallback callback) {
        get("/api/insights/product-velocity?days=" + days, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't analyze product movement"));
                    return;
                }
                // hasEnoughData defaults to false; both lists are still passed on either way,
                // possibly empty.
                boolean hasEnoughData = json.optBoolean("hasEnoughData", false);
                callback.onSuccess(hasEnoughData,
                        parseVelocityArray(json.optJSONArray("fastMoving")),
                        parseVelocityArray(json.optJSONArray("slowMoving")));
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Shared by the fast and slow lists: a null array gives an empty list, non-object entries are
     * skipped, and quantitySold defaults to 0.
     */
    private static List<ProductVelocity> parseVelocityArray(JSONArray array) {
        List<ProductVelocity> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new ProductVelocity(
                        item.optString("barcode", ""),
                        item.optString("name", ""),
                        item.optString("category", ""),
                        item.optInt("quantitySold", 0)
                ));
            }
        }
        return list;
    }

    public interface WeekdayPatternsCallback {
        void onSuccess(boolean hasEnoughData, List<WeekdayPattern> days, int daysOfHistory);
        void onFailure(String message);
    }

    public static void getWeekdayPatterns(WeekdayPatternsCallback callback) {
        get("/api/insights/weekday-patterns", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't analyze weekday patterns"));
                    return;
                }
                boolean hasEnoughData = json.optBoolean("hasEnoughData", false);
                List<WeekdayPattern> days = new ArrayList<>();
                JSONArray array = json.optJSONArray("days");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            days.add(new WeekdayPattern(
                                    item.optString("label", ""),
                                    item.optDouble("avgRevenue", 0),
                                    item.optInt("occurrences", 0),
                                    item.optInt("totalTransactions", 0)
                            ));
                        }
                    }
                }
                // daysOfHistory defaults to 0 when the response omits it.
                callback.onSuccess(hasEnoughData, days, json.optInt("daysOfHistory", 0));
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void getNotifications(NotificationListCallback callback) {
        get("/api/notifications", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load notifications"));
                    return;
                }

                List<NotificationItem> notifications = new ArrayList<>();
                JSONArray array = json.optJSONArray("notifications");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            NotificationItem.Type type;
                            try {
                                // valueOf matches enum constant names exactly and is
                                // case-sensitive; an unknown type and a missing field both end up
                                // as RESTOCK.
                                type = NotificationItem.Type.valueOf(item.optString("type", "RESTOCK"));
                            } catch (IllegalArgumentException e) {
                                type = NotificationItem.Type.RESTOCK;
                            }

                            notifications.add(new NotificationItem(
                                    item.optString("categoryHeader", ""),
                                    item.optString("title", ""),
                                    item.optString("description", ""),
                                    optNullableString(item, "extraInfo"),
                                    item.optString("source", ""),
                                    item.optString("timestamp", ""),
                                    type
                            ));
                        }
                    }
                }
                callback.onSuccess(notifications);
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public interface NotificationListCallback {
        void onSuccess(List<NotificationItem> notifications);
        void onFailure(String message);
    }

    public interface ExpiryAlertSettingsCallback {
        /** Falls back to enabled with 3 days before when the preferences can't be loaded. */
        void onResult(boolean enabled, int daysBefore);
    }

    /** Loads the user's expiry alert preferences. */
    public static void getExpiryAlertSettings(ExpiryAlertSettingsCallback callback) {
        get("/api/notifications/preferences", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                // This local prefs is the JSON preferences object and shadows the
                // SharedPreferences field of the same name.
                JSONObject prefs = json.optJSONObject("preferences");
                if (!json.optBoolean("success", false) || prefs == null) {
                    callback.onResult(true, 3);
                    return;
                }
                // Only the integer 1 enables alerts; 0 or any other number disables them, and a
                // missing key counts as enabled.
                boolean enabled = prefs.optInt("expiry_alerts", 1) == 1;
                // Negative values are clamped to 0, so -2 becomes 0; there is no upper bound.
                int daysBefore = Math.max(0, prefs.optInt("alert_days_before", 3));
                callback.onResult(enabled, daysBefore);
            }
            public void onNetworkError() {
                callback.onResult(true, 3);
            }
        });
    }

    /** Dismisses all of the user's current notifications. */
    public static void dismissAllNotifications(Callback callback) {
        // Sends an empty JSON object, so the request still carries a body and a Content-Type
        // header.
        post("/api/notifications/dismiss-all", new JSONObject(), callback);
    }

    public static void submitSupportTicket(String ticketType, String category, String subject, String message, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            // Body keys here are snake_case, the same names getMyTickets reads back.
            body.put("ticket_type", ticketType);
            body.put("category", category);
            body.put("subject", subject);
            body.put("message", message);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        post("/api/support", body, callback);
    }

    public interface SupportTicketListCallback {
        void onSuccess(List<SupportTicket> tickets);
        void onFailure(String message);
    }

    /** Support tickets you've submitted, with their status and any admin reply. */
    public static void getMyTickets(SupportTicketListCallback callback) {
        get("/api/support/my", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load your messages"));
                    return;
                }
                List<SupportTicket> tickets = new ArrayList<>();
                // Tickets are read from data. Status defaults to Open, and category and
                // admin_reply stay null when absent.
                JSONArray array = json.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            tickets.add(new SupportTicket(
                                    item.optString("ticket_type", ""),
                                    optNullableString(item, "category"),
                                    item.optString("subject", ""),
                                    item.optString("message", ""),
                                    item.optString("status", "Open"),
                                    optNullableString(item, "admin_reply"),
                                    item.optString("created_at", "")
                            ));
                        }
                    }
                }
                callback.onSuccess(tickets);
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    private static ProductEntity parseProduct(JSONObject json) {
        // Used for single lookups, product lists and batches alike. Prices and dates are kept as
        // strings through optNullableString, so a number such as 12.5 arrives as "12.5".
        ProductEntity entity = new ProductEntity(
                json.optString("barcode", ""),
                json.optString("name", ""),
                optNullableString(json, "category"),
                optNullableString(json, "unit"),
                optNullableString(json, "selling_price"),
                optNullableString(json, "cost_price"),
                json.optInt("stocked_quantity", json.optInt("quantity", 0)),
                optNullableString(json, "expiry_date"),
                json.optString("location", "On Display"),
                json.optInt("quantity", 0),
                optNullableString(json, "batch_number")
        );
        // Set after construction; it is 0 when display_quantity is absent.
        entity.displayQuantity = json.optInt("display_quantity", 0);
        // Never below 1: a missing field, 0 or a negative count all become 1.
        entity.batchCount = Math.max(1, json.optInt("batchCount", 1));
        return entity;
    }

    public interface BatchListCallback {
        void onSuccess(List<ProductEntity> batches);
        void onFailure(String message);
    }

    /**
     * Loads all batches of a product from the "batches" field of the
     * /api/products/:barcode response. A response without that field is reported as a failure.
     */
    public static void listBatches(String barcode, BatchListCallback callback) {
        get("/api/products/" + barcode, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                // Same endpoint as findProductByBarcode, but a 404 gets no special case here and
                // reaches onFailure with the body's message or the fallback.
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load batches"));
                    return;
                }
                try {
                    // getJSONArray and getJSONObject throw on a missing batches field or a
                    // non-object entry, so either fails the whole call as a bad response.
                    JSONArray array = json.getJSONArray("batches");
                    List<ProductEntity> batches = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) batches.add(parseProduct(array.getJSONObject(i)));
                    callback.onSuccess(batches);
                } catch (Exception e) {
                    callback.onFailure("Bad response from server");
                }
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    private static String optNullableString(JSONObject json, String key) {
        // Returns null for both a missing key and an explicit JSON null, where optString alone
        // would not give null; any other value comes back as its string form.
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    private static void post(String path, JSONObject body, Callback callback) {
        request("POST", path, body, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                // Success is decided only by the body's success flag, not the HTTP status, so a
                // 2xx without success true is reported as a failure.
                if (json.optBoolean("success", false)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    private static void get(String path, RawCallback callback) {
        // GET requests carry no body, so request sets no Content-Type and opens no output stream
        // for them.
        request("GET", path, null, callback);
    }

    private static void request(final String method, final String path, final JSONObject body, final RawCallback callback) {
        // Read here on the calling thread, so a request queued before a logout still sends the old
        // token; the 401 check below compares against this captured value.
        final String token = authToken;
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BASE_URL + path);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);

                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }

                // Null for GET and DELETE; in that case nothing is written and no Content-Type is
                // set.
                byte[] bodyBytes = null;
                if (body != null) {
                    bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // setDoOutput must come before getOutputStream for a body to be sent.
                    // try-with-resources closes the stream, which completes the body before the
                    // response is read.
                    connection.setDoOutput(true);
                    try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                        out.write(bodyBytes);
                    }
                }

                // getResponseCode sends the request if needed and waits for the reply. 2xx bodies
                // come from getInputStream and all others from getErrorStream, which can be null
                // when there is no body.
                int status = connection.getResponseCode();
                InputStream stream = (status >= 200 && status < 300)
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                // A body that is not JSON, such as an HTML error page, makes the constructor
                // throw, so it is reported through onNetworkError rather than as a failure
                // message.
                JSONObject json = new JSONObject(readStream(stream));

                // Only treat this as an expired session if the token that was actually sent
                // is still the one stored; if it was replaced mid-flight, the 401 is about a
                // token that no longer matters.
                if (status == 401 && token != null && token.equals(authToken)) {
                    postToMain(() -> handleExpiredSession(json.optString("message", "Please log in again")));
                    // The caller's callback is not invoked in this case, so a screen waiting on it
                    // gets neither onResponse nor onNetworkError.
                    return;
                }

                postToMain(() -> callback.onResponse(status, json));
            } catch (Exception e) {
                // Covers malformed URLs, connect and read timeouts after 8000 ms, and I/O or parse
                // errors.
                postToMain(callback::onNetworkError);
            } finally {
                // Runs on every path, including the early return after a 401.
                if (connection != null) connection.disconnect();
            }
        });
    }

    static String readStream(InputStream stream) throws Exception {
        // A null stream yields {}, which parses to an object without success, so callers fall back
        // to their default message.
        if (stream == null) return "{}";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks; JSON text parses the same either
                // way.
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static void handleExpiredSession(String message) {
        // Runs on the main thread. If several requests fail with 401 together, the first call
        // clears the token and later ones return here; a null appContext means init never ran.
        if (authToken == null || appContext == null) return;

        clearSession();
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(appContext, LoginActivity.class);
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // removes the existing back stack so the user cannot navigate back into signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    private static void postToMain(Runnable runnable) {
        // The handler runs posts in order, so callbacks arrive in the order the worker thread
        // finished the requests.
        MAIN_HANDLER.post(runnable);
    }

    /**
     * Link between request and the public methods: onResponse receives any HTTP status with its
     * parsed body, and onNetworkError any exception; both run on the main thread.
     */
    private interface RawCallback {
        void onResponse(int status, JSONObject json);
        void onNetworkError();
    }

    // --- Staff ---

    public interface StaffListCallback {
        void onSuccess(List<StaffMember> staff);
        void onFailure(String message);
    }

    public static void getStaffMembers(StaffListCallback callback) {
        get("/api/auth/staff", new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                // Any response without success true, including an error status, is reported with
                // the server message or the fallback.
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load users"));
                    return;
                }
                List<StaffMember> staff = new ArrayList<>();
                JSONArray array = json.optJSONArray("staff");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        // optInt("id") gives 0 when the id is missing; isYou marks the entry for
                        // the signed-in user and defaults to false.
                        if (item != null) {
                            staff.add(new StaffMember(
                                    item.optInt("id"),
                                    item.optString("username", ""),
                                    item.optString("email", ""),
                                    item.optString("role", ""),
                                    item.optBoolean("isYou", false)
                            ));
                        }
                    }
                }
                callback.onSuccess(staff);
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void addStaffMember(String role, String username, String email, String temporaryPassword, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("role", role);
            body.put("username", username);
            body.put("email", email);
            // The temporary password is sent under the password key, and the role string is sent
            // exactly as passed.
            body.put("password", temporaryPassword);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        post("/api/auth/staff", body, callback);
    }

    public static void removeStaffMember(int staffId, Callback callback) {
        // Calls request directly because post only issues POST; the DELETE carries no body, and
        // the id goes into the path.
        request("DELETE", "/api/auth/staff/" + staffId, null, new RawCallback() {
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) callback.onSuccess();
                else callback.onFailure(json.optString("message", "Something went wrong"));
            }
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }
}
