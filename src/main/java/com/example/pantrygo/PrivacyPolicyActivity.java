/*
 * Shows the privacy policy in one of two modes chosen by EXTRA_VIEW_ONLY. One is a read-only view
 * with a Close button; the other is an agreement flow where checking a box enables Accept, which
 * opens LoginActivity.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    public static final String EXTRA_VIEW_ONLY = "view_only";

    private CheckBox cbAgree;
    private Button btnAccept, btnDecline, btnClose;
    private TextView tvBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        cbAgree = findViewById(R.id.cbAgree);
        btnAccept = findViewById(R.id.btnAccept);
        btnDecline = findViewById(R.id.btnDecline);
        btnClose = findViewById(R.id.btnClose);
        tvBack = findViewById(R.id.tvBack);

        tvBack.setOnClickListener(v -> finish());

        // Read-only mode hides the checkbox and the Accept/Decline row and returns early, so none
        // of the agreement listeners are attached.
        if (getIntent().getBooleanExtra(EXTRA_VIEW_ONLY, false)) {
            findViewById(R.id.agreementContainer).setVisibility(View.GONE);
            findViewById(R.id.buttonsRow).setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            btnClose.setOnClickListener(v -> finish());
            return;
        }

        // Accept follows the checkbox on each change: checking enables it, unchecking disables it.
        cbAgree.setOnCheckedChangeListener((buttonView, isChecked) -> btnAccept.setEnabled(isChecked));
        btnDecline.setOnClickListener(v -> finish());

        btnAccept.setOnClickListener(v -> {
            Toast.makeText(this, "Policy Accepted", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(this, LoginActivity.class);
            // resolveActivity returns null when no activity matches the intent, so the launch is
            // skipped with a message instead of throwing; this screen is not finished and stays on
            // the back stack.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "LoginActivity not found", Toast.LENGTH_LONG).show();
            }
        });
    }
}
