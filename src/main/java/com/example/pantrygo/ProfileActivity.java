/*
 * Account screen that loads the user's profile and store details from PantryGoApiClient. It lets
 * the store fields be unlocked, validated and saved, and replaces the profile photo from the
 * system picker. Fields are filled by loadProfile on create and on every resume, while the photo
 * is fetched only once in onCreate. It also routes to user management, notifications, privacy,
 * help and the other bottom-nav tabs, and signing out clears the session before restarting at
 * MainActivity in a fresh task.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class ProfileActivity extends AppCompatActivity {

    private TextView tvProfileName, tvProfileEmail, tvProfileRole;
    private EditText etStoreId, etProfileStoreName, etProfileAddress, etProfilePhone, etProfileHours;
    private ImageView ivProfilePhoto;

    /**
     * Registered in a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires; GetContent hands the chosen content Uri, or null if the
     * picker is cancelled, to onPhotoPicked.
     */
    private final ActivityResultLauncher<String> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::onPhotoPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBar(this, R.id.scrollContainer);

        tvProfileName = findViewById(R.id.tvProfileName);
        tvProfileEmail = findViewById(R.id.tvProfileEmail);
        tvProfileRole = findViewById(R.id.tvProfileRole);
        etStoreId = findViewById(R.id.etStoreId);
        etProfileStoreName = findViewById(R.id.etProfileStoreName);
        etProfileAddress = findViewById(R.id.etProfileAddress);
        etProfilePhone = findViewById(R.id.etProfilePhone);
        etProfileHours = findViewById(R.id.etProfileHours);

        ivProfilePhoto = findViewById(R.id.ivProfilePhoto);
        ivProfilePhoto.setOnClickListener(v -> photoPickerLauncher.launch("image/*"));

        // Tapping the row only unlocks the four store fields; nothing is saved until Save Changes
        // passes validation.
        findViewById(R.id.rowEditStoreInfo).setOnClickListener(v -> setStoreInfoEditable(true));
        findViewById(R.id.btnSaveChanges).setOnClickListener(v -> saveChanges((AppCompatButton) v));
        findViewById(R.id.btnSignOut).setOnClickListener(v -> signOut());

        findViewById(R.id.rowUsersManagement).setOnClickListener(v -> {
            // Non-admins stay on this screen and see a message instead of opening user management.
            if (PantryGoApiClient.isAdmin()) {
                startActivity(new Intent(this, UserManagementActivity.class));
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(this, "Only the store owner can manage users", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.rowNotifications).setOnClickListener(v -> {
            startActivity(new Intent(this, NotificationsActivity.class));
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.rowPrivacySecurity).setOnClickListener(v -> {
            startActivity(new Intent(this, PrivacySecurityActivity.class));
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.rowHelpSupport).setOnClickListener(v -> {
            startActivity(new Intent(this, HelpSupportActivity.class));
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target tab and
            // drops the screens above it instead of stacking a new copy; the zero transition
            // removes the switch animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.navScan).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.navInventory).setOnClickListener(v -> {
            Intent intent = new Intent(this, InventoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent intent = new Intent(this, CartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        loadProfile();
        loadProfilePhoto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on resume picks up changes made on other screens, and it also overwrites any
        // unsaved edits left in the fields.
        loadProfile();
    }

    private void loadProfile() {
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                tvProfileName.setText(profile.displayName());
                tvProfileEmail.setText(profile.email);
                // A null role falls back to the "Owner/Admin" label.
                tvProfileRole.setText(profile.role != null ? profile.role : "Owner/Admin");
                etStoreId.setText(profile.storeId);
                etProfileStoreName.setText(profile.storeName);
                etProfileAddress.setText(profile.address);
                etProfilePhone.setText(profile.phone);
                etProfileHours.setText(profile.hours);
            }
            @Override
            public void onFailure(String message) {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveChanges(AppCompatButton button) {
        String storeName = etProfileStoreName.getText().toString().trim();
        if (storeName.isEmpty()) {
            etProfileStoreName.setError("Store name is required");
            etProfileStoreName.requestFocus();
            return;
        }

        String address = etProfileAddress.getText().toString().trim();

        String phone = etProfilePhone.getText().toString().trim();
        // Phone is optional, but when present it must be 09 plus nine digits: "09171234567"
        // passes, while "+639171234567" or a 10-digit number fails.
        if (!phone.isEmpty() && !phone.matches("09\\d{9}")) {
            etProfilePhone.setError("Enter an 11-digit PH mobile number starting with 09");
            etProfilePhone.requestFocus();
            return;
        }

        // Address and hours are sent as typed after trimming, with no checks, so they may be
        // empty.
        String hours = etProfileHours.getText().toString().trim();

        // Disabled while the request runs to block double submits, and re-enabled on both
        // outcomes.
        button.setEnabled(false);
        PantryGoApiClient.updateStoreProfile(storeName, address, phone, hours, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                button.setEnabled(true);
                // Fields lock again only after a successful save; on failure they stay editable so
                // the user can retry.
                setStoreInfoEditable(false);
                Toast.makeText(ProfileActivity.this, "Saved", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(String message) {
                button.setEnabled(true);
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The store ID field is never toggled here, so it keeps whatever enabled state the layout
     * gives it.
     */
    private void setStoreInfoEditable(boolean editable) {
        etProfileStoreName.setEnabled(editable);
        etProfileAddress.setEnabled(editable);
        etProfilePhone.setEnabled(editable);
        etProfileHours.setEnabled(editable);
        if (editable) {
            etProfileStoreName.requestFocus();
        }
    }

    private void loadProfilePhoto() {
        PantryGoApiClient.getProfilePhoto(photo -> {
            // A null photo leaves whatever image the view already shows.
            if (photo != null) {
                ProfilePhotoHelper.showCircular(ivProfilePhoto, photo);
            }
        });
    }

    private void onPhotoPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        // A null from readAndShrink is treated as unreadable, so nothing is shown or uploaded.
        Bitmap picked = ProfilePhotoHelper.readAndShrink(this, uri);
        if (picked == null) {
            Toast.makeText(this, "Couldn't read that image", Toast.LENGTH_SHORT).show();
            return;
        }
        // The preview is shown before the upload finishes; if the upload fails, the view keeps the
        // new image and only the error message reports the failure.
        ProfilePhotoHelper.showCircular(ivProfilePhoto, picked);
        ProfilePhotoHelper.upload(picked, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                Toast.makeText(ProfileActivity.this, "Profile photo updated", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(String message) {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void signOut() {
        // The session is cleared before navigating; NEW_TASK with CLEAR_TASK empties the whole
        // task, so Back cannot return to signed-in screens.
        PantryGoApiClient.clearSession();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
