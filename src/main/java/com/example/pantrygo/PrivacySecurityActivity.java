/*
 * Privacy and security settings screen that links to the password reset screen and to a read-only
 * copy of the privacy policy, and offers admins an account deletion request. The deletion path is
 * a confirm dialog whose positive button files a support ticket through PantryGoApiClient; nothing
 * is deleted on the device.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PrivacySecurityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_security);
        EdgeInsets.applyToTopBar(this, R.id.headerLayout);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());

        findViewById(R.id.rowChangePassword).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));

        findViewById(R.id.rowViewPolicy).setOnClickListener(v -> {
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            // Opens the policy in view-only mode, so no agreement checkbox or Accept button is
            // shown.
            intent.putExtra(PrivacyPolicyActivity.EXTRA_VIEW_ONLY, true);
            startActivity(intent);
        });

        // The deletion request row is shown only to admins.
        View rowDeleteAccount = findViewById(R.id.rowDeleteAccount);
        // For non-admins the row's visibility is left as the layout sets it and no click listener
        // is attached.
        if (PantryGoApiClient.isAdmin()) {
            rowDeleteAccount.setVisibility(View.VISIBLE);
            rowDeleteAccount.setOnClickListener(v -> confirmDeletionRequest());
        }
    }

    private void confirmDeletionRequest() {
        // Cancel has a null listener, which just dismisses the dialog; only Send Request calls
        // sendDeletionRequest.
        new AlertDialog.Builder(this)
                .setTitle("Request Account Deletion")
                .setMessage("This sends a request to the PantryGo administrator to permanently delete your "
                        + "account and your store's data - inventory, sales history, and staff accounts. It is "
                        + "not instant; the administrator reviews it first. This cannot be undone once processed.")
                .setPositiveButton("Send Request", (dialog, which) -> sendDeletionRequest())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void sendDeletionRequest() {
        String storeName = PantryGoApiClient.getStoreName();
        // The store name is quoted only when present: a name X yields "...account and store ("X")
        // be permanently deleted...", while null leaves the parenthesis out.
        String description = "I am requesting that my PantryGo account and store"
                + (storeName != null ? " (\"" + storeName + "\")" : "")
                + " be permanently deleted, along with all associated inventory, sales, and staff data.";
        // Sent as a support ticket with three fixed labels and the built description; success only
        // confirms that the request was submitted.
        PantryGoApiClient.submitSupportTicket(
                "Help Request",
                "Account and Login",
                "Account & Store Deletion Request",
                description,
                new PantryGoApiClient.Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(PrivacySecurityActivity.this,
                                "Your request was sent to the PantryGo administrator for review.", Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onFailure(String message) {
                        Toast.makeText(PrivacySecurityActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
