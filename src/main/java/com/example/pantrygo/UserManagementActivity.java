/*
 * Manages a store's staff accounts. It shows the store id, lists the members, removes a member
 * after confirmation, and creates a new account from a dialog. loadStaff is the only way the list
 * gets filled. It runs from onCreate, again from onResume, and after each successful add or
 * remove. populateStaffList rebuilds every row each time. The add dialog stores the chosen role in
 * the selectedRole field, resets it to Clerk on each open, and checks input locally before calling
 * addStaffMember.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

/**
 * "User Management" screen.
 *
 * Lists everyone in this store and lets a new account be added directly in
 * the app, for the role picked in the dialog (Clerk or Stockroom).
 */
public class UserManagementActivity extends AppCompatActivity {

    private LinearLayout containerStaff;
    private TextView tvUmStoreId;

    /** Which role card is currently selected in the "Add staff" dialog. */
    private String selectedRole = "Clerk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_management);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        containerStaff = findViewById(R.id.containerStaff);
        tvUmStoreId = findViewById(R.id.tvUmStoreId);

        // Back closes the screen with no transition animation.
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish();
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.btnAddStaff).setOnClickListener(v -> showAddStaffDialog());

        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));

        // onResume also calls loadStaff, so the first launch sends two requests. Each response
        // clears and rebuilds the list, so rows are never duplicated.
        loadStoreId();
        loadStaff();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStaff(); // re-fetch whenever the screen comes back into view
    }

    private void goTo(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * On success the store id is shown exactly as the profile returns it.
     */
    private void loadStoreId() {
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                tvUmStoreId.setText(profile.storeId);
            }
            @Override
            public void onFailure(String message) {
                // Non-fatal — the rest of the screen still works without it.
            }
        });
    }

    private void loadStaff() {
        PantryGoApiClient.getStaffMembers(new PantryGoApiClient.StaffListCallback() {
            @Override
            public void onSuccess(List<StaffMember> staff) {
                populateStaffList(staff);
            }
            @Override
            public void onFailure(String message) {
                Toast.makeText(UserManagementActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The container is cleared first, so repeated loads replace the rows rather than adding to
     * them. An empty list shows no rows.
     */
    private void populateStaffList(List<StaffMember> staff) {
        containerStaff.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (StaffMember member : staff) {
            View row = inflater.inflate(R.layout.item_staff_member, containerStaff, false);

            // The signed-in user's name gets " (You)" appended, so "admin" becomes "admin (You)".
            String nameText = member.isYou ? member.username + " (You)" : member.username;
            ((TextView) row.findViewById(R.id.tvStaffUsername)).setText(nameText);
            ((TextView) row.findViewById(R.id.tvStaffEmail)).setText(member.email);
            TextView roleTv = row.findViewById(R.id.tvStaffRole);
            roleTv.setText(member.role);

            View remove = row.findViewById(R.id.btnRemoveStaff);
            // The signed-in user's remove button is hidden and gets no click listener, so that
            // account cannot be removed from this screen.
            if (member.isYou) {
                remove.setVisibility(View.INVISIBLE); // keep the layout width, just hide the button
            } else {
                // Each lambda captures its own row's member, so every button removes its own
                // entry.
                remove.setOnClickListener(v -> confirmRemoveStaff(member));
            }

            containerStaff.addView(row);
        }
    }

    /**
     * Nothing is sent until Remove is tapped, and Cancel just closes the dialog. On success the
     * list is reloaded from the server instead of dropping the row locally.
     */
    private void confirmRemoveStaff(StaffMember member) {
        new AlertDialog.Builder(this)
                .setTitle("Remove " + member.username + "?")
                .setMessage("They'll no longer be able to sign in to this store.")
                .setPositiveButton("Remove", (d, w) ->
                        PantryGoApiClient.removeStaffMember(member.id, new PantryGoApiClient.Callback() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(UserManagementActivity.this, "Removed", Toast.LENGTH_SHORT).show();
                                loadStaff();
                            }
                            @Override
                            public void onFailure(String message) {
                                Toast.makeText(UserManagementActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        }))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showAddStaffDialog() {
        // The role is reset on each open because the field outlives the previous dialog and would
        // otherwise keep that dialog's last choice.
        selectedRole = "Clerk";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The view is inflated with a null parent because setView attaches it to the dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_staff, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout cardClerk = view.findViewById(R.id.cardRoleClerk);
        LinearLayout cardStockroom = view.findViewById(R.id.cardRoleStockroom);
        EditText etUsername = view.findViewById(R.id.etStaffUsername);
        EditText etEmail = view.findViewById(R.id.etStaffEmail);
        EditText etPassword = view.findViewById(R.id.etStaffPassword);
        ImageView ivTogglePassword = view.findViewById(R.id.ivToggleStaffPassword);
        PasswordFieldHelper.attachToggle(etPassword, ivTogglePassword);

        // Each card sets selectedRole and swaps both backgrounds, so only one card appears
        // selected.
        cardClerk.setOnClickListener(v -> {
            selectedRole = "Clerk";
            cardClerk.setBackgroundResource(R.drawable.bg_option_card_selected);
            cardStockroom.setBackgroundResource(R.drawable.bg_option_card);
        });
        cardStockroom.setOnClickListener(v -> {
            selectedRole = "Stockroom";
            cardStockroom.setBackgroundResource(R.drawable.bg_option_card_selected);
            cardClerk.setBackgroundResource(R.drawable.bg_option_card);
        });

        view.findViewById(R.id.btnCancelAddStaff).setOnClickListener(v -> dialog.dismiss());

        AppCompatButton btnCreate = view.findViewById(R.id.btnCreateStaffAccount);
        btnCreate.setOnClickListener(v -> {
            String username = etUsername.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            // The password is not trimmed, so spaces count toward its length.
            String password = etPassword.getText().toString();

            // Checks run in order and stop at the first failure, showing an inline error on that
            // field. The email only has to contain "@". For the password, "abc12" fails on length,
            // "abcdef" fails for lacking a digit, and "abc123" passes.
            if (TextUtils.isEmpty(username)) {
                etUsername.setError("Username is required");
                return;
            }
            if (TextUtils.isEmpty(email) || !email.contains("@")) {
                etEmail.setError("A valid email is required");
                return;
            }
            if (password.length() < 6 || !password.matches(".*\\d.*")) {
                etPassword.setError("At least 6 characters, with a number");
                return;
            }

            // The button is disabled before the request so repeated taps cannot send duplicates.
            // Only onFailure enables it again, because success closes the dialog.
            btnCreate.setEnabled(false);
            // selectedRole is read when Create is tapped, so the last card chosen is the one sent.
            PantryGoApiClient.addStaffMember(selectedRole, username, email, password,
                    new PantryGoApiClient.Callback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(UserManagementActivity.this, "Account created", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            loadStaff();
                        }
                        @Override
                        public void onFailure(String message) {
                            btnCreate.setEnabled(true);
                            Toast.makeText(UserManagementActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
        });

        dialog.show();
    }
}
