/*
 * Shows the server's notification list in a RecyclerView, with a bottom navigation bar and a
 * button that dismisses every notification. The list is fetched through PantryGoApiClient when the
 * screen is created and again on each resume. A successful fetch refills the one list held by the
 * adapter and switches between the list and an empty-state view. Marking all read calls the server
 * first and then re-fetches, so the screen shows what the server holds rather than editing the
 * local list.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private View tvEmptyState;
    private View btnMarkAllRead;
    private NotificationAdapter adapter;
    /**
     * Created once in onCreate and handed to the adapter; later loads clear and refill this same
     * instance rather than assigning a new one.
     */
    private List<NotificationItem> notificationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        recyclerView = findViewById(R.id.rvNotifications);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tvEmptyState = findViewById(R.id.tvNotificationsEmptyState);
        btnMarkAllRead = findViewById(R.id.btnMarkAllRead);

        notificationList = new ArrayList<>();
        adapter = new NotificationAdapter(this, notificationList);
        recyclerView.setAdapter(adapter);

        btnMarkAllRead.setOnClickListener(v -> markAllRead());

        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing DashboardActivity in the task and
            // closes the screens above it, instead of stacking a new copy;
            // overridePendingTransition(0, 0) drops the switch animation.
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
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        loadNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen comes back to the front, so dismissals or new notifications
        // made elsewhere show up.
        loadNotifications();
    }

    private void loadNotifications() {
        PantryGoApiClient.getNotifications(new PantryGoApiClient.NotificationListCallback() {
            @Override
            public void onSuccess(List<NotificationItem> notifications) {
                notificationList.clear();
                notificationList.addAll(notifications);
                adapter.notifyDataSetChanged();

                // With zero items the empty-state view replaces the list and the mark-all button
                // is hidden, since there is nothing to dismiss; any other count shows the list and
                // the button.
                boolean empty = notifications.isEmpty();
                tvEmptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                btnMarkAllRead.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
            @Override
            public void onFailure(String message) {
                // On failure the list and views are left as they were and only the server's
                // message is shown.
                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void markAllRead() {
        PantryGoApiClient.dismissAllNotifications(new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                // Success re-fetches instead of clearing the local list, so the shown items match
                // whatever the server now returns.
                loadNotifications();
            }
            @Override
            public void onFailure(String message) {
                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
