/*
 * Binds a list of RecommendedStockItem to RecyclerView rows, each showing a product name and a
 * stock quantity. The adapter keeps the list it was given rather than a copy, so its size and
 * contents at bind time decide what appears.
 */
package com.example.pantrygo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecommendedStockAdapter extends RecyclerView.Adapter<RecommendedStockAdapter.ViewHolder> {

    private Context context;
    private List<RecommendedStockItem> stockList;

    public RecommendedStockAdapter(Context context, List<RecommendedStockItem> stockList) {
        this.context = context;
        this.stockList = stockList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach false gives the row the parent's layout params while
        // leaving attachment to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_recommended_stock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecommendedStockItem item = stockList.get(position);
        holder.tvProductName.setText(item.getProductName());
        holder.tvStockQuantity.setText(item.getStockQuantity());
    }

    @Override
    public int getItemCount() {
        return stockList.size();
    }

    /**
     * Looks up the two text views once per row view so rebinding on scroll does not search the
     * view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvProductName, tvStockQuantity;

        public ViewHolder(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvStockQuantity = itemView.findViewById(R.id.tvStockQuantity);
        }
    }
}
