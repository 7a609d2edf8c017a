/*
 * Tests the Privacy & Security screen, which is reached from a Profile row. The setup seeds an
 * owner with no role field but a store name, plus a Clerk. Each test signs in first and then calls
 * open. The tests cover three things: change password hands off to the forgot-password flow and a
 * code gets issued; the policy opens read-only; and only the owner sees the deletion row, which
 * files a support ticket naming the store.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** JOBS 32 (and 2's view-only mode): Privacy & Security, reached from Profile. */
public class PrivacySecurityTest extends AppTest {

    @Before
    public void owner() {
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\","
                + "\"storeName\":\"Corner Store\"},{\"email\":\"clerk@shop.test\",\"username\":\"clerk\","
                + "\"password\":\"secret1\",\"role\":\"Clerk\"}]}");
    }

    /**
     * A user must already be signed in. The Profile tap queues an intent, and the screen is
     * started from that intent.
     */
    private PrivacySecurityActivity open() {
        ProfileActivity profile = start(ProfileActivity.class);
        click(profile, R.id.rowPrivacySecurity);
        return start(PrivacySecurityActivity.class, nextStarted());
    }

    @Test
    public void changePasswordSendsACodeIntoTheForgotPasswordFlow() {
        signIn("owner", "secret1");
        click(open(), R.id.rowChangePassword);
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, nextStarted());
        ((EditText) forgot.findViewById(R.id.etEmailOrUsername)).setText("owner@shop.test");
        click(forgot, R.id.btnForgotPassword);
        // A lambda cannot assign a local variable, so a one-slot array holds the intent that the
        // wait finds.
        Intent[] verify = new Intent[1];
        // The reset request is asynchronous, so the test waits until some activity start is
        // queued.
        waitFor(() -> (verify[0] = nextStarted()) != null);
        assertEquals(VerifyCodeActivity.class.getName(), verify[0].getComponent().getClassName());
        // The verify screen is told which flow it belongs to and which email to verify.
        assertEquals("forgot_password", verify[0].getStringExtra("extra_flow"));
        assertEquals("owner@shop.test", verify[0].getStringExtra("extra_email"));
        // A stored code for the owner's username shows that the request reached the server.
        assertTrue(server.lastCode("owner") != null);
    }

    @Test
    public void viewPolicyShowsItReadOnlyWithClose() {
        signIn("clerk", "secret1");
        click(open(), R.id.rowViewPolicy);
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class, nextStarted());
        // In view-only mode the agreement box and the Accept/Decline row are hidden, leaving only
        // Close.
        assertEquals(View.GONE, policy.findViewById(R.id.agreementContainer).getVisibility());
        assertEquals(View.GONE, policy.findViewById(R.id.buttonsRow).getVisibility());
        click(policy, R.id.btnClose);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void onlyTheAdminCanSendTheDeletionRequest() {
        signIn("clerk", "secret1");
        // For the clerk the deletion row is not merely disabled; it is gone.
        assertEquals(View.GONE, open().findViewById(R.id.rowDeleteAccount).getVisibility());

        // Signing in again switches the session to the owner before a fresh Profile and screen are
        // built.
        signIn("owner", "secret1");
        PrivacySecurityActivity screen = open();
        click(screen, R.id.rowDeleteAccount);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Your request was sent to the PantryGo administrator for review."
                .equals(ShadowToast.getTextOfLatestToast()));
        AtomicReference<List<SupportTicket>> tickets = new AtomicReference<>();
        // Tickets are read back as the signed-in owner. Only onSuccess fills the reference, so a
        // failure leaves the wait unsatisfied.
        PantryGoApiClient.getMyTickets(new PantryGoApiClient.SupportTicketListCallback() {
            public void onSuccess(List<SupportTicket> list) { tickets.set(list); }
            public void onFailure(String message) { }
        });
        waitFor(() -> tickets.get() != null);
        // The first ticket is the deletion request, and its message quotes the store name inside
        // double quotes.
        assertEquals("Account & Store Deletion Request", tickets.get().get(0).subject);
        assertTrue(tickets.get().get(0).message.contains("\"Corner Store\""));
    }
}
