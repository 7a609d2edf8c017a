/*
 * Builds a support form and a list of the user's earlier tickets. onCreate binds the views into
 * fields and fills the category spinner, then loads the ticket list. submitTicket validates the
 * input and sends it, disabling the button until either callback restores it. On success it clears
 * the form and calls loadMyTickets again. loadMyTickets rebuilds the list container from scratch
 * on each response by inflating one row per ticket, so the list always matches the latest server
 * result.
 */
package com.example.pantrygo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

/**
 * "Help & Support" lets the user send a help request or a feedback message to
 * the administrator and lists their earlier tickets with any admin replies.
 */
public class HelpSupportActivity extends AppCompatActivity {

    /**
     * The array order sets the spinner order, and the selected string is sent unchanged as the
     * ticket category.
     */
    private static final String[] CATEGORIES = {
            "Inventory", "Sales and POS", "Monitoring", "Analytics",
            "Account and Login", "Mobile App", "Other"
    };

    private RadioGroup rgTicketType;
    private Spinner spinnerCategory;
    private EditText etSupportSubject;
    private EditText etSupportMessage;
    private AppCompatButton btnSubmitTicket;
    private LinearLayout ticketsContainer;
    private TextView tvNoTickets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_support);

        rgTicketType = findViewById(R.id.rgTicketType);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        etSupportSubject = findViewById(R.id.etSupportSubject);
        etSupportMessage = findViewById(R.id.etSupportMessage);
        btnSubmitTicket = findViewById(R.id.btnSubmitTicket);
        ticketsContainer = findViewById(R.id.ticketsContainer);
        tvNoTickets = findViewById(R.id.tvNoTickets);

        // The tip is shown only when PantryGoApiClient.isAdmin() reports an admin; otherwise it is
        // removed from the layout.
        findViewById(R.id.tvTipStaff).setVisibility(
                PantryGoApiClient.isAdmin() ? View.VISIBLE : View.GONE);

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, CATEGORIES);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categoryAdapter);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        btnSubmitTicket.setOnClickListener(v -> submitTicket());

        // Initial fill of the ticket list; it runs again after each successful submission.
        loadMyTickets();
    }

    private void submitTicket() {
        // Any checked state other than rbFeedback, including no selection, is sent as "Help
        // Request".
        String ticketType = rgTicketType.getCheckedRadioButtonId() == R.id.rbFeedback
                ? "Feedback" : "Help Request";
        // The adapter is built on CATEGORIES, so the selected item is one of those strings.
        String category = (String) spinnerCategory.getSelectedItem();
        String subject = etSupportSubject.getText().toString().trim();
        String message = etSupportMessage.getText().toString().trim();

        if (subject.isEmpty()) {
            etSupportSubject.setError("Please enter a subject");
            return;
        }
        // Length is measured after trimming, so padding spaces do not count toward the
        // ten-character minimum.
        if (message.length() < 10) {
            etSupportMessage.setError("Please describe your concern in at least 10 characters");
            return;
        }

        // The button is disabled while the request is in flight, which blocks a double submission.
        // Both callbacks re-enable it.
        btnSubmitTicket.setEnabled(false);
        btnSubmitTicket.setText("Sending...");

        PantryGoApiClient.submitSupportTicket(ticketType, category, subject, message,
                new PantryGoApiClient.Callback() {
                    @Override
                    public void onSuccess() {
                        btnSubmitTicket.setEnabled(true);
                        // The label is restored from a literal here, so it must be kept in step
                        // with the button's label in the layout.
                        btnSubmitTicket.setText("Send Message");
                        Toast.makeText(HelpSupportActivity.this,
                                "Your message was sent to the PantryGo administrator.",
                                Toast.LENGTH_LONG).show();
                        etSupportSubject.setText("");
                        etSupportMessage.setText("");
                        // Reloads the list so the new ticket appears without leaving the screen.
                        loadMyTickets();
                    }

                    @Override
                    public void onFailure(String error) {
                        btnSubmitTicket.setEnabled(true);
                        btnSubmitTicket.setText("Send Message");
                        Toast.makeText(HelpSupportActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadMyTickets() {
        PantryGoApiClient.getMyTickets(new PantryGoApiClient.SupportTicketListCallback() {
            @Override
            public void onSuccess(List<SupportTicket> tickets) {
                // Old rows are removed before checking for emptiness, so stale tickets disappear
                // even when the new list is empty.
                ticketsContainer.removeAllViews();
                if (tickets.isEmpty()) {
                    tvNoTickets.setVisibility(View.VISIBLE);
                    return;
                }
                tvNoTickets.setVisibility(View.GONE);

                LayoutInflater inflater = LayoutInflater.from(HelpSupportActivity.this);
                for (SupportTicket ticket : tickets) {
                    View item = inflater.inflate(R.layout.item_support_ticket, ticketsContainer, false);
                    ((TextView) item.findViewById(R.id.tvTicketSubject)).setText(ticket.subject);
                    ((TextView) item.findViewById(R.id.tvTicketMessage)).setText(ticket.message);

                    // For example "Help Request · Inventory · " followed by createdAt. When the
                    // category is null or empty, that segment is dropped, giving "Feedback · "
                    // plus createdAt.
                    String meta = ticket.ticketType
                            + (ticket.category != null && !ticket.category.isEmpty() ? " · " + ticket.category : "")
                            + " · " + ticket.createdAt;
                    ((TextView) item.findViewById(R.id.tvTicketMeta)).setText(meta);

                    TextView tvStatus = item.findViewById(R.id.tvTicketStatus);
                    tvStatus.setText(ticket.status);
                    // The background drawable is mutated before recolouring so the colour change
                    // does not carry over to other rows built from the same background. The cast
                    // requires the status background to be a GradientDrawable.
                    GradientDrawable statusPill = (GradientDrawable) tvStatus.getBackground().mutate();
                    statusPill.setColor(statusColor(ticket.status));

                    // The reply area is made visible only when a non-empty admin reply exists.
                    if (ticket.adminReply != null && !ticket.adminReply.isEmpty()) {
                        View replyContainer = item.findViewById(R.id.replyContainer);
                        replyContainer.setVisibility(View.VISIBLE);
                        ((TextView) item.findViewById(R.id.tvTicketReply)).setText(ticket.adminReply);
                    }

                    ticketsContainer.addView(item);
                }
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(HelpSupportActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Status strings are matched exactly and case-sensitively. Any other value, including null,
     * gets the last colour.
     */
    private int statusColor(String status) {
        if ("Resolved".equals(status)) return Color.parseColor("#22C55E");
        if ("In Progress".equals(status)) return Color.parseColor("#3B82F6");
        return Color.parseColor("#F59E0B");
    }
}
