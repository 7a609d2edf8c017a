package com.example.pantrygo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks a barcode up in UPCitemdb's free trial API. The request runs on its own thread and
 * exactly one Callback method is called, on the main thread.
 */
public class UpcItemDbClient {

    // The system property lets a test or a local run point the client at another server.
    private static final String DEFAULT_BASE_URL = "https://api.upcitemdb.com";

    private static final LookupRequest REQUEST = new LookupRequest();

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
        REQUEST.get(base + "/prod/trial/lookup?upc=", barcode, "", null, json -> {
            // A code the service rejects (e.g. 400 INVALID_UPC) still answers in JSON,
            // without items.
            JSONArray items = json.optJSONArray("items");
            if (items == null || items.length() == 0) {
                return callback::onNotFound;
            }
            JSONObject item = items.getJSONObject(0);
            ProductInfo info = new ProductInfo(
                    LookupRequest.text(item, "title"),
                    LookupRequest.text(item, "brand"),
                    LookupRequest.text(item, "category"),
                    LookupRequest.text(item, "size"));
            return () -> callback.onFound(info);
        }, callback::onError);
    }
}
