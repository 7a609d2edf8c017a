/*
 * STAND-IN for the two online product databases the app asks about barcodes it doesn't know:
 * Open Food Facts (GET /api/v0/product/{barcode}.json) and UPCitemdb's trial API
 * (GET /prod/trial/lookup?upc={barcode}). Neither can be reached from here, so this small HTTP
 * server answers both paths on one address from stubs/server/lookup-products.json, with the
 * fields OpenFoodFactsClient and UpcItemDbClient read.
 *
 * Each service knows only its own list in that file:
 *   Open Food Facts: 4800100200011, 4800100200028, 4800100200035, 4800100200042, 4800100200059
 *   UPCitemdb:       4800100200059, 4800100300018, 4800100300025, 4800100300032, 4800100300049
 * so a 48001002... code is answered by Open Food Facts, a 48001003... code only by UPCitemdb
 * (after Open Food Facts misses), 4800100200059 by both (Open Food Facts wins), and any other code
 * by neither.
 */
package com.example.pantrygo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ProductLookupStub {

    /** Relative to the project directory, where Maven runs the tests. */
    private static final String PRODUCT_FILE = "stubs/server/lookup-products.json";

    private final HttpServer httpServer;
    private final Map<String, JSONObject> openFoodFacts = new HashMap<>();
    private final Map<String, JSONObject> upcItemDb = new HashMap<>();

    private ProductLookupStub(HttpServer httpServer, JSONObject products) throws Exception {
        this.httpServer = httpServer;
        index(products.getJSONArray("openfoodfacts"), openFoodFacts);
        index(products.getJSONArray("upcitemdb"), upcItemDb);
        httpServer.createContext("/api/v0/product/", handler(this::handleOpenFoodFacts));
        httpServer.createContext("/prod/trial/lookup", handler(this::handleUpcItemDb));
    }

    /** Starts on 127.0.0.1 at the given port; 0 picks a free one. */
    public static ProductLookupStub start(int port) {
        try {
            JSONObject products = new JSONObject(new String(
                    Files.readAllBytes(Paths.get(PRODUCT_FILE)), StandardCharsets.UTF_8));
            HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ProductLookupStub stub = new ProductLookupStub(httpServer, products);
            httpServer.start();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("Product lookup stand-in did not start", e);
        }
    }

    /** Base address for both pantrygo.openfoodfacts.url and pantrygo.upcitemdb.url. */
    public String url() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    private interface Exchange {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** org.json's exceptions are checked; the server only lets IOException through. */
    private static HttpHandler handler(Exchange exchange) {
        return ex -> {
            try {
                exchange.handle(ex);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    private static void index(JSONArray list, Map<String, JSONObject> into) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject product = list.getJSONObject(i);
            into.put(product.getString("barcode"), product);
        }
    }

    /** Open Food Facts' answer: status 1 with a product, or a 404 carrying status 0. */
    private void handleOpenFoodFacts(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String rest = path.substring("/api/v0/product/".length());
        if (!"GET".equals(exchange.getRequestMethod()) || !rest.endsWith(".json")) {
            send(exchange, 404, new JSONObject().put("status", 0).put("status_verbose", "no such page"));
            return;
        }
        String barcode = rest.substring(0, rest.length() - ".json".length());
        JSONObject known = openFoodFacts.get(barcode);
        JSONObject answer = new JSONObject().put("code", barcode);
        if (known == null) {
            send(exchange, 404, answer.put("status", 0).put("status_verbose", "product not found"));
            return;
        }
        JSONObject product = new JSONObject()
                .put("code", barcode)
                .put("product_name", known.getString("name"))
                .put("brands", known.getString("brand"))
                .put("categories", known.getString("category"))
                .put("quantity", known.getString("size"));
        send(exchange, 200, answer.put("status", 1).put("status_verbose", "product found").put("product", product));
    }

    /** UPCitemdb's answer: "items" with the product, or empty; no upc is a 400. */
    private void handleUpcItemDb(HttpExchange exchange) throws Exception {
        String upc = queryParam(exchange.getRequestURI().getRawQuery(), "upc");
        if (!"GET".equals(exchange.getRequestMethod()) || upc == null || upc.isEmpty()) {
            send(exchange, 400, new JSONObject().put("code", "INVALID_QUERY").put("message", "upc is required"));
            return;
        }
        JSONArray items = new JSONArray();
        JSONObject known = upcItemDb.get(upc);
        if (known != null) {
            items.put(new JSONObject()
                    .put("ean", upc)
                    .put("title", known.getString("name"))
                    .put("brand", known.getString("brand"))
                    .put("category", known.getString("category"))
                    .put("size", known.getString("size")));
        }
        send(exchange, 200, new JSONObject().put("code", "OK").put("total", items.length())
                .put("offset", 0).put("items", items));
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in by hand: the optional argument is the port (default 8081). */
    public static void main(String[] args) {
        ProductLookupStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Product lookup stand-in at " + stub.url());
    }
}
