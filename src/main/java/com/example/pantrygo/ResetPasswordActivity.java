/*
 * Reads the email and code handed on by VerifyCodeActivity, checks the two new-password fields
 * with SignUpActivity.checkPasswords and sends all three to PantryGoApiClient.resetPassword, so
 * the server checks the code and sets the password in one request. Success toasts, starts
 * LoginActivity and finishes. Failure toasts the server's message and leaves the form filled in
 * for another try.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets a new password with the email and code passed on by VerifyCodeActivity, then opens login
 * in a fresh task.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        EdgeInsets.applyToRoot(this, R.id.main);

        // Read once in onCreate and captured by the click handler, so every retry sends the same
        // email and code.
        final String email = getIntent().getStringExtra("extra_email");
        final String code = getIntent().getStringExtra("extra_code");

        EditText etNewPassword = findViewById(R.id.etNewPassword);
        EditText etConfirmNewPassword = findViewById(R.id.etConfirmNewPassword);
        PasswordFieldHelper.attachToggle(etNewPassword, findViewById(R.id.ivTogglePassword));
        PasswordFieldHelper.attachToggle(etConfirmNewPassword, findViewById(R.id.ivToggleConfirmPassword));

        findViewById(R.id.btnResetPassword).setOnClickListener(v -> {
            // checkPasswords has already set the error on the failing field and focused it, so
            // returning is all that is needed here.
            if (!SignUpActivity.checkPasswords(etNewPassword, etConfirmNewPassword)) return;

            PantryGoApiClient.resetPassword(email, code, etNewPassword.getText().toString(),
                    new PantryGoApiClient.Callback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(ResetPasswordActivity.this,
                                    "Password changed. Please log in.", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK empties the whole task, so Back from login
                            // cannot return to the verify or reset screens of this flow.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onFailure(String error) {
                            Toast.makeText(ResetPasswordActivity.this, error, Toast.LENGTH_LONG).show();
                        }
                    });
        });
    }
}
