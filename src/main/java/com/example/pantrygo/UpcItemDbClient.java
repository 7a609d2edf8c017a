package com.example.pantrygo;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks a barcode up in UPCitemdb's free trial API. The request runs on its own thread and
 * exactly one Callback method is called, on the main thread.
 */
public class UpcItemDbClient {

    // The system property lets a test or a local run point the client at another server.
    private static final String DEFAULT_BASE_URL = "https://api.upcitemdb.com";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onFound(ProductInfo info);

        void onNotFound();

        void onError(Exception e);
    }

    /** Missing fields are empty strings, never null. */
    public static class ProductInfo {
        public final String name;
        public final String brand;
        public final String category;
        public final String size;

        public ProductInfo(String name, String brand, String category, String size) {
            this.name = name;
            this.brand = brand;
            this.category = category;
            this.size = size;
        }
    }

    /**
     * GET {base}/prod/trial/lookup?upc={barcode}; found when "items" holds at least one item, and
     * the first one is used. A body that is not JSON, or no answer at all, is an error.
     */
    public static void lookup(String barcode, Callback callback) {
        String base = System.getProperty("pantrygo.upcitemdb.url", DEFAULT_BASE_URL);
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(base + "/prod/trial/lookup?upc=" + URLEncoder.encode(barcode, "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                int status = connection.getResponseCode();
                // A code the service rejects (e.g. 400 INVALID_UPC) still answers in JSON,
                // without items.
                InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                JSONObject json = new JSONObject(readStream(stream));
                JSONArray items = json.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    MAIN_HANDLER.post(callback::onNotFound);
                    return;
                }
                JSONObject item = items.getJSONObject(0);
                ProductInfo info = new ProductInfo(
                        text(item, "title"),
                        text(item, "brand"),
                        text(item, "category"),
                        text(item, "size"));
                MAIN_HANDLER.post(() -> callback.onFound(info));
            } catch (Exception e) {
                MAIN_HANDLER.post(() -> callback.onError(e));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** A missing field or a JSON null gives an empty string. */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key).trim();
    }

    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }
}
