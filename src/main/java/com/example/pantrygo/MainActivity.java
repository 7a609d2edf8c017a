package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: a restored session (PantryGoApplication calls PantryGoApiClient.init) goes straight to
 * the Dashboard; otherwise Get Started leads to the privacy policy gate, whose Accept opens login.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PantryGoApiClient.isLoggedIn()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        EdgeInsets.applyToRoot(this, R.id.main);

        findViewById(R.id.btn_get_started).setOnClickListener(v ->
                startActivity(new Intent(this, PrivacyPolicyActivity.class)));
    }
}
