/*
 * Binds InventoryProduct rows into item_inventory_product views. The list reference is held as
 * given and is replaced as a whole through setProducts. Each bind sets the texts, the row click,
 * the batch badge that opens BatchListDialog, and the move button. Listeners are captured on each
 * bind with that row's product, so a recycled view always acts on the product it currently shows.
 */
package com.example.pantrygo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Product batch rows of the inventory lists. A row click goes to the click listener; Move to
 * Display shows on Stockroom rows only when a move listener is given.
 */
public class InventoryProductAdapter extends RecyclerView.Adapter<InventoryProductAdapter.ViewHolder> {

    public interface OnProductClickListener {
        void onProductClick(InventoryProduct product);
    }

    public interface OnMoveToDisplayClickListener {
        void onMoveToDisplayClick(InventoryProduct product);
    }

    private Context context;
    private List<InventoryProduct> products;
    private OnProductClickListener clickListener;
    private OnMoveToDisplayClickListener moveListener;

    public InventoryProductAdapter(Context context, List<InventoryProduct> products,
                                   OnProductClickListener clickListener,
                                   OnMoveToDisplayClickListener moveListener) {
        this.context = context;
        this.products = products;
        this.clickListener = clickListener;
        this.moveListener = moveListener;
    }

    /**
     * notifyDataSetChanged rebinds every row. Because the caller's list itself is held, later
     * changes to that list appear only after a notify.
     */
    public void setProducts(List<InventoryProduct> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_inventory_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InventoryProduct product = products.get(position);
        holder.tvProductName.setText(product.getName());
        holder.tvPrice.setText(product.getPrice());
        // The expiry is shown after "Expires ", so a product without an expiry reads "Expires —".
        holder.tvExpiry.setText("Expires " + product.getExpiry());
        holder.tvBatchNumber.setText("Batch #: " + product.getBatchNumber());
        holder.tvQuantity.setText("Qty: " + product.getQuantity());
        // clickListener is called without a null check, so the constructor must be given a
        // non-null click listener.
        holder.itemView.setOnClickListener(v -> clickListener.onProductClick(product));

        // The batch list dialog is reached only from this badge.
        boolean manyBatches = product.getBatchCount() > 1;
        holder.tvBatchBadge.setVisibility(manyBatches ? View.VISIBLE : View.GONE);
        // The text and click listener are set even while the badge is hidden. For example, a count
        // of 1 hides the badge, and a count of 3 shows "3 batches".
        holder.tvBatchBadge.setText(product.getBatchCount() + " batches");
        holder.tvBatchBadge.setOnClickListener(v ->
                BatchListDialog.show(context, product.getName(), product.getBarcode()));

        // Both conditions must hold, and the location must match "Stockroom" exactly. A null
        // moveListener hides the button on every row, so the click listener set below, which calls
        // moveListener, is only reachable when the listener exists.
        boolean canMove = moveListener != null && "Stockroom".equals(product.getLocation());
        holder.btnMoveToDisplay.setVisibility(canMove ? View.VISIBLE : View.GONE);
        holder.btnMoveToDisplay.setOnClickListener(v -> moveListener.onMoveToDisplayClick(product));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The view lookups are done once for each inflated row and reused on every bind.
         */
        TextView tvProductName, tvPrice, tvExpiry, tvBatchNumber, tvQuantity, tvBatchBadge;
        View btnMoveToDisplay;

        public ViewHolder(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvExpiry = itemView.findViewById(R.id.tvExpiry);
            tvBatchNumber = itemView.findViewById(R.id.tvBatchNumber);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvBatchBadge = itemView.findViewById(R.id.tvBatchBadge);
            btnMoveToDisplay = itemView.findViewById(R.id.btnMoveToDisplay);
        }
    }
}
