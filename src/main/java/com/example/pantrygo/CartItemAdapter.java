/*
 * Binds each cart line to a row showing its name, unit price times quantity, line total, and plus,
 * minus and remove buttons. The buttons change the Cart statics directly and then call the
 * Listener, so the host activity can redraw. The adapter only reads the list it is given; it never
 * edits that list itself.
 */
package com.example.pantrygo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class CartItemAdapter extends RecyclerView.Adapter<CartItemAdapter.ViewHolder> {

    /**
     * Called after a button has already changed Cart; the host must notify this adapter and
     * refresh totals itself.
     */
    public interface Listener {
        void onQuantityChanged();
        void onRemoved();
    }

    /**
     * The same list instance that Cart changes, so each data change needs a notify from the host
     * before rows match it.
     */
    private final List<CartItem> items;
    private final Listener listener;

    public CartItemAdapter(List<CartItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CartItem item = items.get(position);
        holder.tvName.setText(item.name);
        holder.tvSubtitle.setText(String.format(Locale.US, "₱%.2f × %d", item.unitPrice, item.quantity));
        holder.tvQuantity.setText(String.valueOf(item.quantity));
        holder.tvLineTotal.setText(String.format(Locale.US, "₱%.2f", item.lineTotal()));

        // The item is the CartItem held in Cart, so its quantity is read at click time; 3 becomes
        // 2. At 1, the minus button asks for 0, which setQuantity ignores, yet the listener still
        // fires.
        holder.btnMinus.setOnClickListener(v -> {
            Cart.setQuantity(item.barcode, item.quantity - 1);
            listener.onQuantityChanged();
        });
        holder.btnPlus.setOnClickListener(v -> {
            Cart.setQuantity(item.barcode, item.quantity + 1);
            listener.onQuantityChanged();
        });
        // Removes every line with this barcode, then lets the host redraw rows, totals and the
        // empty state.
        holder.btnRemove.setOnClickListener(v -> {
            Cart.removeItem(item.barcode);
            listener.onRemoved();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Plus and minus are TextViews used as buttons; only remove is an image.
         */
        final TextView tvName, tvSubtitle, tvQuantity, tvLineTotal, btnMinus, btnPlus;
        final ImageView btnRemove;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCartItemName);
            tvSubtitle = itemView.findViewById(R.id.tvCartItemSubtitle);
            tvQuantity = itemView.findViewById(R.id.tvCartItemQuantity);
            tvLineTotal = itemView.findViewById(R.id.tvCartItemLineTotal);
            btnMinus = itemView.findViewById(R.id.btnCartQtyMinus);
            btnPlus = itemView.findViewById(R.id.btnCartQtyPlus);
            btnRemove = itemView.findViewById(R.id.btnCartRemove);
        }
    }
}
