/*
 * Asks for the store name and the owner's first and last name, and requires only the store name.
 * The three trimmed values go to PantryGoApiClient.completeSetupProfile. Success opens
 * DashboardActivity as the only screen of a new task. A failure toasts the server's message and
 * keeps the form.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Last step of sign-up: names the store and its owner, then opens the Dashboard in a fresh task.
 */
public class SetupProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_profile);
        EdgeInsets.applyToRoot(this, R.id.main);

        EditText etStoreName = findViewById(R.id.etStoreName);
        EditText etFirstName = findViewById(R.id.etFirstName);
        EditText etLastName = findViewById(R.id.etLastName);

        findViewById(R.id.btnContinue).setOnClickListener(v -> {
            // Trimmed so that a name made only of spaces counts as empty; first and last name are
            // trimmed too but may be sent empty.
            String storeName = etStoreName.getText().toString().trim();
            if (TextUtils.isEmpty(storeName)) {
                etStoreName.setError("Store name is required");
                etStoreName.requestFocus();
                return;
            }

            PantryGoApiClient.completeSetupProfile(storeName,
                    etFirstName.getText().toString().trim(), etLastName.getText().toString().trim(),
                    new PantryGoApiClient.Callback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent(SetupProfileActivity.this, DashboardActivity.class);
                            // Clearing the task drops every earlier screen of the sign-up path, so
                            // Back from the Dashboard leaves the app instead of returning here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onFailure(String error) {
                            Toast.makeText(SetupProfileActivity.this, error, Toast.LENGTH_LONG).show();
                        }
                    });
        });
    }
}
