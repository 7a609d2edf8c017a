/*
 * Binds MonitoringItem rows into item_monitoring_row views from a list fixed at construction.
 * There is no setter, so InventoryMonitoringActivity installs a new adapter whenever its data
 * changes. The compact flag changes only the text sizes.
 */
package com.example.pantrygo;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of expired, expiring and low-stock items. Compact rows, for the Dashboard's alert pop-up,
 * use smaller text.
 */
public class MonitoringAdapter extends RecyclerView.Adapter<MonitoringAdapter.ViewHolder> {

    private List<MonitoringItem> items;
    private boolean compact;

    public MonitoringAdapter(List<MonitoringItem> items, boolean compact) {
        this.items = items;
        this.compact = compact;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monitoring_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MonitoringItem item = items.get(position);
        holder.tvRowName.setText(item.name);
        holder.tvRowSubtitle.setText(item.subtitle);
        holder.tvRowBadge.setText(item.badge);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
        // colorHex must be a valid colour string such as "#RRGGBB".
        holder.tvRowBadge.setTextColor(Color.parseColor(item.colorHex));
        // The sizes are set in sp on every bind, so a reused row never keeps the other mode's
        // size: name 13 and subtitle 11 when compact, 16 and 13 otherwise.
        holder.tvRowName.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 13 : 16);
        holder.tvRowSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 11 : 13);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRowName, tvRowSubtitle, tvRowBadge;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRowName = itemView.findViewById(R.id.tvRowName);
            tvRowSubtitle = itemView.findViewById(R.id.tvRowSubtitle);
            tvRowBadge = itemView.findViewById(R.id.tvRowBadge);
        }
    }
}
