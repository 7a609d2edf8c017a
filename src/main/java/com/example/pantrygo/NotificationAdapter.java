/*
 * Binds NotificationItem cards into item_notification views from the list given at construction.
 * Text fields are copied across as they are. The extra line and the card style depend on the item,
 * and every bind sets both, so a recycled view never keeps the previous item's look.
 */
package com.example.pantrygo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Notification cards; the card colour and icon follow the notification's type.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private Context context;
    private List<NotificationItem> notifications;

    public NotificationAdapter(Context context, List<NotificationItem> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationItem item = notifications.get(position);
        // The header, source and timestamp are shown as the strings given, without any formatting
        // here.
        holder.tvCategoryHeader.setText(item.categoryHeader);
        holder.tvItemTitle.setText(item.title);
        holder.tvItemDescription.setText(item.description);
        holder.tvSource.setText(item.source);
        holder.tvTimestamp.setText(item.timestamp);
        // Rows are reused, so the extra line is hidden again when this item has none.
        boolean hasExtra = item.extraInfo != null && !item.extraInfo.isEmpty();
        holder.tvItemExtraInfo.setText(hasExtra ? item.extraInfo : "");
        holder.tvItemExtraInfo.setVisibility(hasExtra ? View.VISIBLE : View.GONE);

        // Switching on a null enum throws NullPointerException, so every item must have a non-null
        // type.
        switch (item.type) {
            case EXPIRED:
                holder.cardContainer.setBackgroundResource(R.drawable.bg_notification_card_red);
                holder.ivIcon.setImageResource(R.drawable.ic_warning_red);
                break;
            case EXPIRING:
                holder.cardContainer.setBackgroundResource(R.drawable.bg_notification_card_yellow);
                holder.ivIcon.setImageResource(R.drawable.ic_warning_yellow);
                break;
            case LOW_STOCK:
                holder.cardContainer.setBackgroundResource(R.drawable.bg_notification_card_blue);
                holder.ivIcon.setImageResource(R.drawable.ic_warning_generic);
                break;
            // RESTOCK and any other value share the green card. LOW_STOCK and RESTOCK use the same
            // generic icon and differ only in the card background.
            case RESTOCK:
            default:
                holder.cardContainer.setBackgroundResource(R.drawable.bg_notification_card_green);
                holder.ivIcon.setImageResource(R.drawable.ic_warning_generic);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * The view lookups are done once for each inflated card and reused on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View cardContainer;
        ImageView ivIcon;
        TextView tvCategoryHeader, tvItemTitle, tvItemDescription, tvItemExtraInfo, tvSource, tvTimestamp;

        public ViewHolder(View itemView) {
            super(itemView);
            cardContainer = itemView.findViewById(R.id.cardContainer);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvCategoryHeader = itemView.findViewById(R.id.tvCategoryHeader);
            tvItemTitle = itemView.findViewById(R.id.tvItemTitle);
            tvItemDescription = itemView.findViewById(R.id.tvItemDescription);
            tvItemExtraInfo = itemView.findViewById(R.id.tvItemExtraInfo);
            tvSource = itemView.findViewById(R.id.tvSource);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
        }
    }
}
