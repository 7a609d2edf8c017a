/*
 * Builds the code from six single-character boxes, moving focus forward as each box fills, and
 * lets the user ask for a fresh code through PantryGoApiClient.requestOtp. On verify, the joined
 * text must be exactly six digits before anything else happens. The flow extra then picks the
 * path: "forgot_password" forwards email and code to ResetPasswordActivity without any request.
 * Any other value, including none, calls PantryGoApiClient.verifyOtp and opens
 * SetupProfileActivity on success.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Takes the six-digit code sent to "extra_email". In the "signup" flow the code is verified here
 * (which signs the new owner in) and the store setup follows; in the "forgot_password" flow the
 * code travels on to ResetPasswordActivity, where the server checks it with the new password.
 */
public class VerifyCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_code);
        EdgeInsets.applyToRoot(this, R.id.main);

        final String email = getIntent().getStringExtra("extra_email");
        // Any value other than "forgot_password", null included, takes the sign-up path below.
        final String flow = getIntent().getStringExtra("extra_flow");

        EditText[] boxes = {
                findViewById(R.id.otp1), findViewById(R.id.otp2), findViewById(R.id.otp3),
                findViewById(R.id.otp4), findViewById(R.id.otp5), findViewById(R.id.otp6)
        };
        // A digit typed into a box moves the cursor on to the next one.
        for (int i = 0; i < boxes.length - 1; i++) {
            // The last box has no next box, so the loop stops one short and that box gets no
            // watcher.
            final EditText next = boxes[i + 1];
            boxes[i].addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    // Only a box holding exactly one character moves focus on; clearing a box
                    // leaves focus where it is.
                    if (s.length() == 1) next.requestFocus();
                }
            });
        }

        // Resending keeps the user on this screen and does not clear the boxes, so the old digits
        // stay until they are retyped.
        findViewById(R.id.tvResendCode).setOnClickListener(v ->
                PantryGoApiClient.requestOtp(email, new PantryGoApiClient.Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(VerifyCodeActivity.this, "A new code was sent", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String error) {
                        Toast.makeText(VerifyCodeActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }));

        findViewById(R.id.btnVerifyCode).setOnClickListener(v -> {
            StringBuilder digits = new StringBuilder();
            // Each box is trimmed and appended, so an empty box shortens the string instead of
            // leaving a gap: five filled boxes give five characters and fail the check below.
            for (EditText box : boxes) digits.append(box.getText().toString().trim());
            final String code = digits.toString();
            // Exactly six digits: a letter, a missing digit or a box holding two characters all
            // fail here without any request.
            if (!code.matches("\\d{6}")) {
                Toast.makeText(this, "Please enter all 6 digits of the code", Toast.LENGTH_SHORT).show();
                return;
            }

            // Calling equals on the constant means a null flow simply fails the comparison.
            if ("forgot_password".equals(flow)) {
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                intent.putExtra("extra_email", email);
                intent.putExtra("extra_code", code);
                startActivity(intent);
                // This screen stays open, so Back from the reset screen returns here with the code
                // still typed.
                return;
            }

            // On success this screen finishes, so Back from setup skips verification.
            PantryGoApiClient.verifyOtp(email, code, new PantryGoApiClient.Callback() {
                @Override
                public void onSuccess() {
                    startActivity(new Intent(VerifyCodeActivity.this, SetupProfileActivity.class));
                    finish();
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(VerifyCodeActivity.this, error, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
