/*
 * Checks the session that PantryGoApiClient keeps in static state: who is signed in, their role
 * and store name, and what happens when the server stops accepting the token. Login results arrive
 * through callbacks that waitFor polls. A 401 on any call must clear the session, open the login
 * screen on a fresh task and show a toast, without calling either callback.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** JOBS 4 and the second half of 6: the session as PantryGoApiClient keeps it for every screen. */
public class ApiSessionTest extends AppTest {

    /**
     * Two accounts; only the Admin has a store name, and the Stockroom user still gets "Corner
     * Store" after signing in.
     */
    @Before
    public void seedStore() {
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\","
                + "\"role\":\"Admin\",\"storeName\":\"Corner Store\"},{\"email\":\"stock@shop.test\","
                + "\"username\":\"stock\",\"password\":\"secret1\",\"role\":\"Stockroom\"}]}");
    }

    @Test
    public void loginByEmailOrUsernameTakesTheRoleFromTheServer() {
        // Sign-in by email; the later sign-in by username replaces the session, so the role flips
        // to Admin.
        signIn("stock@shop.test", "secret1");
        assertTrue(PantryGoApiClient.isStockroom());
        assertEquals("Corner Store", PantryGoApiClient.getStoreName());

        signIn("owner", "secret1");
        assertTrue(PantryGoApiClient.isAdmin());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() {
        String[] result = new String[1];
        PantryGoApiClient.login("owner", "secret2", new PantryGoApiClient.Callback() {
            public void onSuccess() { result[0] = "signed in"; }
            public void onFailure(String message) { result[0] = message; }
        });
        waitFor(() -> result[0] != null);
        // The text passed to onFailure is the server's own message.
        assertEquals("Incorrect email/username or password", result[0]);
        assertFalse(PantryGoApiClient.isLoggedIn());
    }

    @Test
    public void a401ClearsTheSessionAndOpensLogin() {
        signIn("owner", "secret1");
        // Reset forgets the issued token, so the next request is answered with 401.
        server.reset(); // the server no longer knows the token
        boolean[] answered = new boolean[1];
        PantryGoApiClient.getSalesSummary("today", new PantryGoApiClient.SalesSummaryCallback() {
            public void onSuccess(SalesSummary summary) { answered[0] = true; }
            public void onFailure(String message) { answered[0] = true; }
        });
        // The test waits on the session instead of the callback, because neither callback should
        // fire.
        waitFor(() -> !PantryGoApiClient.isLoggedIn());

        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(PantryGoApiClient.getRole());
        assertNull(PantryGoApiClient.getStoreName());
        // The 401 path reports through the login screen and the toast, never through onSuccess or
        // onFailure.
        assertFalse(answered[0]);
        assertEquals("Your session has ended. Please log in again.", ShadowToast.getTextOfLatestToast());
    }
}
