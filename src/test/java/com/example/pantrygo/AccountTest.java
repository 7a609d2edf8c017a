/*
 * Drives the account screens end to end by typing into their views, clicking buttons and waiting
 * for the activity each step starts. Server data is seeded as JSON per test, and mailed codes are
 * read back from the test server. Each test follows one path: the launcher, sign-up through code
 * and setup, field checks, a wrong code, log-in, password reset and the expiry alert job.
 * waitForStart pairs each started intent with the class it must target, and a test usually starts
 * that class itself with the returned intent to go on to the next screen.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Start, sign-up, log-in and forgot-password screens, and the expiry alert job (jobs 1, 3, 4, 5, 28). */
public class AccountTest extends AppTest {

    /**
     * One owner account reused by several tests; its password "secret1" meets the
     * six-characters-with-a-digit rule.
     */
    private static final String OWNER = "{\"email\":\"owner@shop.test\",\"username\":\"owner\","
            + "\"password\":\"secret1\",\"storeName\":\"Corner Store\"}";

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the error as a String, or null when none is set, so it can be compared directly with
     * assertEquals.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Types the code into the six boxes, leaving the rest empty when it is shorter. */
    private static void typeCode(Activity activity, String code) {
        int[] boxes = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6};
        for (int i = 0; i < boxes.length; i++) {
            // Example: "12345" fills the first five boxes and sets the sixth to "", which
            // VerifyCodeActivity joins into a five-character code.
            type(activity, boxes[i], i < code.length() ? code.substring(i, i + 1) : "");
        }
    }

    /** Waits for the app to start an activity and checks that it is the expected one. */
    private static Intent waitForStart(Class<? extends Activity> type) {
        // A one-element array, because the lambda below can only assign into an effectively final
        // holder.
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait, so the class
        // check below sees it.
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean freshTask(Intent intent) {
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be present; an intent with only one of them fails.
        return (intent.getFlags() & flags) == flags;
    }

    @Test
    public void launcherOpensPrivacyGateThenDashboardOnceASessionIsSaved() {
        click(start(MainActivity.class), R.id.btn_get_started);
        waitForStart(PrivacyPolicyActivity.class);

        seed("{\"users\":[" + OWNER + "]}");
        signIn("owner", "secret1");
        // As at a process start (PantryGoApplication), init reloads the session from what was saved.
        PantryGoApiClient.init(RuntimeEnvironment.getApplication());
        // With a session present, MainActivity finishes at once and starts the Dashboard instead
        // of showing the start screen.
        assertTrue(start(MainActivity.class).isFinishing());
        waitForStart(DashboardActivity.class);
    }

    @Test
    public void signUpVerifiesTheMailedCodeAndSetsUpTheStoreAsAdmin() {
        SignUpActivity signUp = start(SignUpActivity.class);
        type(signUp, R.id.etEmail, "new@shop.test");
        type(signUp, R.id.etUsername, "newowner");
        type(signUp, R.id.etPassword, "secret1");
        type(signUp, R.id.etConfirmPassword, "secret1");
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        click(signUp, R.id.btnSignUp);
        Intent verify = waitForStart(VerifyCodeActivity.class);
        // This marker is what makes VerifyCodeActivity verify the code itself instead of
        // forwarding it to the reset screen.
        assertEquals("signup", verify.getStringExtra("extra_flow"));

        // Robolectric only records started intents, so each next screen is created here from the
        // recorded one.
        VerifyCodeActivity code = start(VerifyCodeActivity.class, verify);
        typeCode(code, server.lastCode("new@shop.test"));
        click(code, R.id.btnVerifyCode);
        SetupProfileActivity setup = start(SetupProfileActivity.class, waitForStart(SetupProfileActivity.class));
        type(setup, R.id.etStoreName, "Corner Store");
        type(setup, R.id.etFirstName, "Ana");
        type(setup, R.id.etLastName, "Cruz");
        click(setup, R.id.btnContinue);

        assertTrue(freshTask(waitForStart(DashboardActivity.class)));
        // The verify step signed the new owner in, so the Admin role is already held before any
        // log-in.
        assertTrue(PantryGoApiClient.isAdmin());
        // The server now has an active owner of that store.
        PantryGoApiClient.clearSession();
        signIn("newowner", "secret1");
        assertTrue(PantryGoApiClient.isAdmin());
        assertEquals("Corner Store", PantryGoApiClient.getStoreName());
    }

    @Test
    public void signUpChecksEachFieldBeforeAskingTheServer() {
        SignUpActivity signUp = start(SignUpActivity.class);
        // Each value breaks one rule: the email has no @, the password has no digit and the
        // confirmation differs.
        type(signUp, R.id.etEmail, "new.shop.test");
        type(signUp, R.id.etUsername, "newowner");
        type(signUp, R.id.etPassword, "secret");
        type(signUp, R.id.etConfirmPassword, "secret2");
        click(signUp, R.id.btnSignUp);
        // Only the email error is checked because validation stops at the first failing field.
        assertEquals("A valid email is required", error(signUp, R.id.etEmail));

        type(signUp, R.id.etEmail, "new@shop.test");
        click(signUp, R.id.btnSignUp);
        assertEquals("At least 6 characters, with a number", error(signUp, R.id.etPassword));
        // "abc12" has a digit but only five characters, so the same password error must remain.
        type(signUp, R.id.etPassword, "abc12");
        click(signUp, R.id.btnSignUp);
        assertEquals("At least 6 characters, with a number", error(signUp, R.id.etPassword));

        type(signUp, R.id.etPassword, "secret1");
        click(signUp, R.id.btnSignUp);
        assertEquals("Passwords do not match", error(signUp, R.id.etConfirmPassword));

        type(signUp, R.id.etConfirmPassword, "secret1");
        click(signUp, R.id.btnSignUp);
        assertEquals("Please agree to the terms and conditions", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        // No started screen and no issued code show that the unticked terms box stopped the
        // request.
        assertNull(nextStarted());
        assertNull(server.lastCode("new@shop.test"));
    }

    @Test
    public void verifyCodeNeedsAllSixDigitsAndRefusesAWrongCode() {
        // signup is called on the client directly so the server issues a code without going
        // through the form.
        String[] result = new String[1];
        PantryGoApiClient.signup("new@shop.test", "newowner", "secret1", new PantryGoApiClient.Callback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onFailure(String message) { result[0] = message; }
        });
        waitFor(() -> result[0] != null);
        String right = server.lastCode("new@shop.test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyCodeActivity.class)
                .putExtra("extra_email", "new@shop.test").putExtra("extra_flow", "signup");
        VerifyCodeActivity code = start(VerifyCodeActivity.class, intent);

        // Five digits leave the last box empty, failing the six-digit check before any request is
        // made.
        typeCode(code, right.substring(0, 5));
        click(code, R.id.btnVerifyCode);
        assertEquals("Please enter all 6 digits of the code", ShadowToast.getTextOfLatestToast());

        // Replaces the last digit with one that must differ: a final 0 becomes 1, any other digit
        // becomes 0.
        typeCode(code, right.substring(0, 5) + (right.endsWith("0") ? "1" : "0"));
        click(code, R.id.btnVerifyCode);
        waitForToast("That code is incorrect");
        assertNull(nextStarted());
        // A refused code must leave no session behind.
        assertFalse(PantryGoApiClient.isLoggedIn());
    }

    @Test
    public void loginNeedsBothFieldsShowsTheRefusalAndSignsInWithTheServersRole() {
        // A Clerk belonging to the owner, so the role after log-in can be told apart from Admin.
        seed("{\"users\":[" + OWNER + ",{\"email\":\"clerk@shop.test\",\"username\":\"clerk\","
                + "\"password\":\"secret1\",\"role\":\"Clerk\",\"owner\":\"owner\"}]}");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.etEmailOrUsername, "clerk@shop.test");
        click(login, R.id.btnLogin);
        // Only the login name is typed, so the missing password is flagged on the device.
        assertEquals("Please enter your password", error(login, R.id.etPassword));

        type(login, R.id.etPassword, "wrong1");
        click(login, R.id.btnLogin);
        waitForToast("Incorrect email/username or password");
        // A refused log-in must not open any screen.
        assertNull(nextStarted());

        type(login, R.id.etPassword, "secret1");
        click(login, R.id.btnLogin);
        assertTrue(freshTask(waitForStart(DashboardActivity.class)));
        assertTrue(PantryGoApiClient.isClerk());
    }

    @Test
    public void forgotPasswordResetsWithTheResentCodeThenLogsIn() {
        seed("{\"users\":[" + OWNER + "]}");
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class);
        type(forgot, R.id.etEmailOrUsername, "owner");
        click(forgot, R.id.btnForgotPassword);
        VerifyCodeActivity code = start(VerifyCodeActivity.class, waitForStart(VerifyCodeActivity.class));

        // The code typed below is looked up after the resend, so it is the last code the server
        // issued for "owner".
        click(code, R.id.tvResendCode);
        waitForToast("A new code was sent");
        typeCode(code, server.lastCode("owner"));
        click(code, R.id.btnVerifyCode);
        // The code is checked with the new password; verifying it here would sign in as Admin.
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, waitForStart(ResetPasswordActivity.class));
        // Forwarding the code to the reset screen must not have signed anyone in.
        assertFalse(PantryGoApiClient.isLoggedIn());
        type(reset, R.id.etNewPassword, "fresh22");
        type(reset, R.id.etConfirmNewPassword, "fresh22");
        click(reset, R.id.btnResetPassword);

        assertTrue(freshTask(waitForStart(LoginActivity.class)));
        // Signing in with the new password shows that the reset stored it.
        signIn("owner", "fresh22");
    }

    @Test
    public void expiryAlertJobIsScheduledOnTheDashboardAndNotifiesOnceADay() {
        // Dates are relative to today: Old Bread expired yesterday, Fresh Milk expires in two days
        // and Rice, 60 days out, is absent from the expected notification text.
        LocalDate today = LocalDate.now();
        seed("{\"users\":[" + OWNER + "],\"products\":["
                + "{\"barcode\":\"1\",\"name\":\"Old Bread\",\"quantity\":3,\"expiry_date\":\"" + today.minusDays(1) + "\"},"
                + "{\"barcode\":\"2\",\"name\":\"Fresh Milk\",\"quantity\":5,\"expiry_date\":\"" + today.plusDays(2) + "\"},"
                + "{\"barcode\":\"3\",\"name\":\"Rice\",\"quantity\":9,\"expiry_date\":\"" + today.plusDays(60) + "\"}]}");
        signIn("owner", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // Denied first, so opening the Dashboard has to request the notification permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        DashboardActivity dashboard = start(DashboardActivity.class);
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the job runs so that it can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // The job's parameters are only handed back to jobFinished, which Robolectric records.
        ExpiryAlertJobService job = Robolectric.setupService(ExpiryAlertJobService.class);
        // true means the job carries on in the background, so the test waits for jobFinished to be
        // recorded before reading notifications.
        assertTrue(job.onStartJob(null));
        waitFor(() -> ((ShadowJobService) Shadow.extract(job)).getIsJobFinished());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // One expired and one expiring product give the counts in the title; Rice is not
        // mentioned.
        assertEquals("1 expired, 1 expiring soon", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Expired: Old Bread\nExpiring: Fresh Milk (2d)",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second run on the same day returns false, meaning no work is pending, so the alert is
        // not repeated that day.
        assertFalse(Robolectric.setupService(ExpiryAlertJobService.class).onStartJob(null));
    }
}
