package com.example.pantrygo;

import org.json.JSONObject;

/**
 * Looks a barcode up in Open Food Facts' public product database. The request runs on its own
 * thread and exactly one Callback method is called, on the main thread.
 */
public class OpenFoodFactsClient {

    // The system property lets a test or a local run point the client at another server.
    private static final String DEFAULT_BASE_URL = "https://world.openfoodfacts.org";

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
     * GET {base}/api/v0/product/{barcode}.json; the product counts as found when "status" is 1.
     * A body that is not JSON, or no answer at all, is an error.
     */
    public static void lookup(String barcode, Callback callback) {
        String base = System.getProperty("pantrygo.openfoodfacts.url", DEFAULT_BASE_URL);
        // Open Food Facts asks every client to name itself.
        REQUEST.get(base + "/api/v0/product/", barcode, ".json", "PantryGo Android", json -> {
            // An unknown product may come back as a 404 that still carries the JSON answer.
            JSONObject product = json.optJSONObject("product");
            if (json.optInt("status", 0) != 1 || product == null) {
                return callback::onNotFound;
            }
            ProductInfo info = new ProductInfo(
                    LookupRequest.text(product, "product_name"),
                    LookupRequest.text(product, "brands"),
                    LookupRequest.text(product, "categories"),
                    LookupRequest.text(product, "quantity"));
            return () -> callback.onFound(info);
        }, callback::onError);
    }
}
