/*
 * Drives sign-out end to end. A seeded owner signs in, the Dashboard's profile button leads to
 * ProfileActivity, and sign out is tapped there. The test then checks three things:
 * PantryGoApiClient no longer reports a login, store name or role; Profile is finishing; and
 * MainActivity is started in a fresh task.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** JOBS 6, first half: signing out from Profile. */
public class SignOutTest extends AppTest {

    @Test
    public void signOutClearsTheSessionAndStartsTheLauncherInANewTask() {
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\","
                + "\"storeName\":\"Corner Store\"}]}");
        signIn("owner", "secret1");
        click(start(DashboardActivity.class), R.id.navProfile);
        Intent toProfile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), toProfile.getComponent().getClassName());
        // The intent the profile button started is reused to start Profile, so the screen gets the
        // extras the Dashboard gave it.
        ProfileActivity profile = start(ProfileActivity.class, toProfile);

        click(profile, R.id.btnSignOut);
        assertFalse(PantryGoApiClient.isLoggedIn());
        assertNull(PantryGoApiClient.getStoreName());
        assertNull(PantryGoApiClient.getRole());
        assertTrue(profile.isFinishing());
        Intent launcher = nextStarted();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags passes only when both are set, whatever other flags the intent
        // carries; an intent with NEW_TASK alone would fail.
        assertEquals(flags, launcher.getFlags() & flags);
        // Signed out, the launcher stays on its Get Started screen instead of opening the Dashboard.
        assertFalse(start(MainActivity.class, launcher).isFinishing());
    }
}
