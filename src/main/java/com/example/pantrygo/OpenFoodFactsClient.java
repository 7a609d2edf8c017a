package com.example.pantrygo;

import android.os.Handler;
import android.os.Looper;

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
 * Looks a barcode up in Open Food Facts' public product database. The request runs on its own
 * thread and exactly one Callback method is called, on the main thread.
 */
public class OpenFoodFactsClient {

    // The system property lets a test or a local run point the client at another server.
    private static final String DEFAULT_BASE_URL = "https://world.openfoodfacts.org";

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
     * GET {base}/api/v0/product/{barcode}.json; the product counts as found when "status" is 1.
     * A body that is not JSON, or no answer at all, is an error.
     */
    public static void lookup(String barcode, Callback callback) {
        String base = System.getProperty("pantrygo.openfoodfacts.url", DEFAULT_BASE_URL);
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(base + "/api/v0/product/"
                        + URLEncoder.encode(barcode, "UTF-8") + ".json");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Open Food Facts asks every client to name itself.
                connection.setRequestProperty("User-Agent", "PantryGo Android");
                int status = connection.getResponseCode();
                // An unknown product may come back as a 404 that still carries the JSON answer.
                InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                JSONObject json = new JSONObject(readStream(stream));
                JSONObject product = json.optJSONObject("product");
                if (json.optInt("status", 0) != 1 || product == null) {
                    MAIN_HANDLER.post(callback::onNotFound);
                    return;
                }
                ProductInfo info = new ProductInfo(
                        text(product, "product_name"),
                        text(product, "brands"),
                        text(product, "categories"),
                        text(product, "quantity"));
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
