/*
 * Checks the two fields locally, then hands them to PantryGoApiClient.login, which answers through
 * one of two Callback methods. On success it starts the Dashboard and finishes this screen. On
 * failure it leaves the form as it was and shows the error text in a long toast. Forgot password
 * and sign-up open on top of this screen, so Back returns here.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Signs in with an email or username and a password; the role comes from the server. On success
 * the Dashboard opens in a fresh task, so Back cannot return to the signed-out screens.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        EdgeInsets.applyToRoot(this, R.id.main);

        EditText etEmailOrUsername = findViewById(R.id.etEmailOrUsername);
        EditText etPassword = findViewById(R.id.etPassword);
        ImageView ivTogglePassword = findViewById(R.id.ivTogglePassword);
        PasswordFieldHelper.attachToggle(etPassword, ivTogglePassword);

        findViewById(R.id.tvForgotPassword).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.tvSignUp).setOnClickListener(v ->
                startActivity(new Intent(this, SignUpActivity.class)));

        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            // Trimming means an identifier of only spaces counts as empty, and the identifier is
            // sent without leading or trailing spaces.
            String identifier = etEmailOrUsername.getText().toString().trim();
            // The password is sent as typed, as UserManagementActivity does when creating it.
            String password = etPassword.getText().toString();
            // The fields are checked in order, and the first empty one gets the error and focus
            // before anything is sent. For example, if both fields are empty, only the identifier
            // field is flagged.
            if (TextUtils.isEmpty(identifier)) {
                etEmailOrUsername.setError("Please enter your email or username");
                etEmailOrUsername.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                etPassword.setError("Please enter your password");
                etPassword.requestFocus();
                return;
            }

            PantryGoApiClient.login(identifier, password, new PantryGoApiClient.Callback() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                    // CLEAR_TASK removes the sign-in screens from the stack, and finish() also
                    // closes this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
