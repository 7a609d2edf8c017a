/*
 * Resolves a barcode to product details by trying OpenFoodFactsClient and, on a miss,
 * UpcItemDbClient. Each client's result is converted into this class's ProductInfo and tagged with
 * the provider name. The caller's Callback is invoked from within the clients' callbacks.
 */
package com.example.pantrygo;

/**
 * Single entry point for "scan an unknown barcode, return a product name".
 * <p>
 * Order: Open Food Facts first, then UPCitemdb on a miss.
 */
public class ProductLookupService {

    /**
     * onError is reached only when the first provider fails; failures of the fallback come back as
     * onNotFound.
     */
    public interface Callback {
        void onFound(ProductInfo info);

        void onNotFound();

        void onError(Exception e);
    }

    public static class ProductInfo {
        public final String name;
        public final String brand;
        public final String category;
        public final String size;
        // Which provider returned this result.
        public final String source;

        public ProductInfo(String name, String brand, String category, String size, String source) {
            this.name = name;
            this.brand = brand;
            this.category = category;
            this.size = size;
            this.source = source;
        }
    }

    public static void lookup(String barcode, Callback callback) {
        OpenFoodFactsClient.lookup(barcode, new OpenFoodFactsClient.Callback() {
            @Override
            public void onFound(OpenFoodFactsClient.ProductInfo info) {
                // A hit from the first provider ends the lookup, and the fallback is not queried.
                callback.onFound(new ProductInfo(info.name, info.brand, info.category, info.size, "Open Food Facts"));
            }

            @Override
            public void onNotFound() {
                UpcItemDbClient.lookup(barcode, new UpcItemDbClient.Callback() {
                    @Override
                    public void onFound(UpcItemDbClient.ProductInfo info) {
                        callback.onFound(new ProductInfo(info.name, info.brand, info.category, info.size, "UPCitemdb"));
                    }

                    @Override
                    public void onNotFound() {
                        callback.onNotFound();
                    }

                    @Override
                    public void onError(Exception e) {
                        // An error on the fallback is reported as a plain miss.
                        callback.onNotFound();
                    }
                });
            }

            // An error from the first provider is passed on as is and does not trigger the
            // fallback, so it is handled differently from a clean miss.
            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }
}
