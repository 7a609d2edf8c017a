package com.example.pantrygo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.pantrygo.stubs.PantryGoStubServer;
import com.example.pantrygo.stubs.ProductLookupStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the stand-in REST server runs in this JVM on a free port and the app's
 * address setting points at it before PantryGoApiClient is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static PantryGoStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = PantryGoStubServer.start(0);
            System.setProperty("pantrygo.api.url", server.url());
            String lookupUrl = ProductLookupStub.start(0).url();
            System.setProperty("pantrygo.openfoodfacts.url", lookupUrl);
            System.setProperty("pantrygo.upcitemdb.url", lookupUrl);
        }
    }

    @Before
    public void resetServer() {
        server.reset();
        Cart.clear();
        // Notifications allowed, so the Dashboard asks for no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Adds users, products and sales to the server (the format of the server's seed file). */
    protected static void seed(String json) {
        server.load(json);
    }

    /** Signs in through the app's own client, as LoginActivity does. */
    protected static void signIn(String identifier, String password) {
        String[] result = new String[1];
        PantryGoApiClient.login(identifier, password, new PantryGoApiClient.Callback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onFailure(String message) { result[0] = message; }
        });
        waitFor(() -> result[0] != null);
        assertTrue(result[0], "ok".equals(result[0]));
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id inside the view, such as a list row. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("view not clickable", view.performClick());
    }
}
