package com.example.pantrygo;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Request plumbing of OpenFoodFactsClient and UpcItemDbClient: a GET on this instance's own
 * thread whose JSON answer is read there, and whose outcome runs on the main thread.
 */
class LookupRequest {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Reads the answer on the request's thread and returns the callback call for the main thread. */
    interface Answer {
        Runnable read(JSONObject json) throws Exception;
    }

    /**
     * GET urlBeforeCode + the URL-encoded barcode + urlAfterCode, sending userAgent unless it is
     * null. An error status still has its body read. A body that is not JSON, an exception in
     * answer, or no answer at all goes to onError instead.
     */
    void get(String urlBeforeCode, String barcode, String urlAfterCode, String userAgent,
             Answer answer, Consumer<Exception> onError) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlBeforeCode + URLEncoder.encode(barcode, "UTF-8") + urlAfterCode);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                int status = connection.getResponseCode();
                InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                // No body at all is not JSON either, so it goes to onError like any other.
                String body = stream == null ? "" : PantryGoApiClient.readStream(stream);
                MAIN_HANDLER.post(answer.read(new JSONObject(body)));
            } catch (Exception e) {
                MAIN_HANDLER.post(() -> onError.accept(e));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** A missing field or a JSON null gives an empty string. */
    static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key).trim();
    }
}
