/*
 * Asks the server for a one-time code for an email, phone or username, and on success opens
 * VerifyCodeActivity. The identifier and a flow marker are passed so the next screen knows which
 * flow it belongs to. The screen also draws edge-to-edge, padding its root by the system bar
 * insets, and links to sign-up.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Account recovery: requests a one-time code for the entered email, phone or
 * username and then opens code verification.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_forgot_password);

        View root = findViewById(R.id.main);
        // The layout's own padding is captured once, so each inset pass adds the bars to this base
        // instead of stacking onto padding set by an earlier pass.
        final int basePaddingLeft = root.getPaddingLeft();
        final int basePaddingTop = root.getPaddingTop();
        final int basePaddingRight = root.getPaddingRight();
        final int basePaddingBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(basePaddingLeft + bars.left,
                    basePaddingTop + bars.top,
                    basePaddingRight + bars.right,
                    basePaddingBottom + bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        findViewById(R.id.tvSignUp).setOnClickListener(v ->
                startActivity(new Intent(this, SignUpActivity.class)));

        EditText etEmailOrUsername = findViewById(R.id.etEmailOrUsername);

        findViewById(R.id.btnForgotPassword).setOnClickListener(v -> {
            // The input is trimmed, so whitespace-only input is treated as empty.
            final String emailOrUsername = etEmailOrUsername.getText().toString().trim();
            if (TextUtils.isEmpty(emailOrUsername)) {
                etEmailOrUsername.setError("Please enter your email, phone, or username");
                etEmailOrUsername.requestFocus();
                return;
            }

            PantryGoApiClient.requestOtp(emailOrUsername, new PantryGoApiClient.Callback() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(ForgotPasswordActivity.this, VerifyCodeActivity.class);
                    // The identifier travels under "extra_email" even when it is a phone number or
                    // username.
                    intent.putExtra("extra_email", emailOrUsername);
                    intent.putExtra("extra_flow", "forgot_password");
                    startActivity(intent);
                }

                @Override
                public void onFailure(String error) {
                    // The server's error text is shown as given, and the user stays on this screen
                    // to retry.
                    Toast.makeText(ForgotPasswordActivity.this, error, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
