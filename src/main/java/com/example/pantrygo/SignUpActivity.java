/*
 * Checks the sign-up form on the device before any request, in a fixed order: email with an @,
 * username, password rule and confirmation, then the terms box. The first failure sets an error on
 * its field, or toasts, and stops. Only then does PantryGoApiClient.signup run. On success,
 * VerifyCodeActivity opens with the email and the "signup" flow marker, and that marker makes it
 * verify the code itself and then go on to store setup. checkPasswords is package-visible so that
 * ResetPasswordActivity applies the same rule.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Creates an account (email, username, password) and then opens code verification for the email,
 * marked as the sign-up flow.
 */
public class SignUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);
        EdgeInsets.applyToRoot(this, R.id.main);

        EditText etEmail = findViewById(R.id.etEmail);
        EditText etUsername = findViewById(R.id.etUsername);
        EditText etPassword = findViewById(R.id.etPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);
        CheckBox cbTerms = findViewById(R.id.cbTerms);
        PasswordFieldHelper.attachToggle(etPassword, findViewById(R.id.ivTogglePassword));
        PasswordFieldHelper.attachToggle(etConfirmPassword, findViewById(R.id.ivToggleConfirmPassword));

        // The login link replaces this screen rather than stacking on top of it.
        findViewById(R.id.tvLogIn).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        findViewById(R.id.btnSignUp).setOnClickListener(v -> {
            // Final so the success callback can pass it on; the email and username are trimmed,
            // while the password is sent exactly as typed.
            final String email = etEmail.getText().toString().trim();
            String username = etUsername.getText().toString().trim();
            // Only requires an @ somewhere, as UserManagementActivity does.
            if (TextUtils.isEmpty(email) || !email.contains("@")) {
                etEmail.setError("A valid email is required");
                etEmail.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(username)) {
                etUsername.setError("Username is required");
                etUsername.requestFocus();
                return;
            }
            // checkPasswords sets its own error and focus, so nothing more is shown here.
            if (!checkPasswords(etPassword, etConfirmPassword)) return;
            // Terms come last, so a form with a bad password and an unticked box shows the
            // password error first.
            if (!cbTerms.isChecked()) {
                Toast.makeText(this, "Please agree to the terms and conditions", Toast.LENGTH_SHORT).show();
                return;
            }

            PantryGoApiClient.signup(email, username, etPassword.getText().toString(),
                    new PantryGoApiClient.Callback() {
                        @Override
                        public void onSuccess() {
                            // This screen is not finished, so Back from verification returns to
                            // the filled-in form.
                            Intent intent = new Intent(SignUpActivity.this, VerifyCodeActivity.class);
                            intent.putExtra("extra_email", email);
                            intent.putExtra("extra_flow", "signup");
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(String error) {
                            Toast.makeText(SignUpActivity.this, error, Toast.LENGTH_LONG).show();
                        }
                    });
        });
    }

    /**
     * The password rule of UserManagementActivity (six or more characters with a number, taken as
     * typed) plus a matching confirmation; marks the failing field and returns false.
     */
    static boolean checkPasswords(EditText password, EditText confirm) {
        // Example: "abc12" fails on length, "secret" fails for lacking a digit and "secret1"
        // passes; the confirmation is only compared once the password passes.
        String value = password.getText().toString();
        if (value.length() < 6 || !value.matches(".*\\d.*")) {
            password.setError("At least 6 characters, with a number");
            password.requestFocus();
            return false;
        }
        // Exact comparison with no trimming, so a trailing space in either field counts as a
        // mismatch.
        if (!value.equals(confirm.getText().toString())) {
            confirm.setError("Passwords do not match");
            confirm.requestFocus();
            return false;
        }
        return true;
    }
}
