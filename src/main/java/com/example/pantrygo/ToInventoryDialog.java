/*
 * Builds and shows a modal form for placing a scanned product into inventory, prefilled from a
 * Product value. The user's choice goes back through a Listener. show() fills the views, wires the
 * quantity stepper, the category picker and the scan icons, and returns a Handle. The caller uses
 * that Handle to write a scanned expiry date or name into the open form. Both destination buttons
 * share one confirm handler, which checks name and barcode, closes the dialog and reports
 * "Stockroom" or "On Display".
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ToInventoryDialog {

    /**
     * onConfirm gets trimmed text for the barcode, name, expiry and both prices, plus the category
     * as displayed and the stepper's quantity. Neither size nor the batch number shown in the form
     * is passed on.
     */
    public interface Listener {
        void onConfirm(String barcode, String location, int quantity,
                       String name, String category, String expiry,
                       String sellingPrice, String costPrice);
        /**
         * The scan callbacks only notify the caller. The dialog stays open so the result can be
         * written back through the Handle.
         */
        void onScanExpiryClicked();
        void onScanNameClicked();
    }

    /**
     * The constructor is private, so only show() creates a Handle, already bound to that dialog's
     * own expiry and name fields.
     */
    public static class Handle {

        private final EditText etExpiration;
        private final EditText etProductName;

        private Handle(EditText etExpiration, EditText etProductName) {
            this.etExpiration = etExpiration;
            this.etProductName = etProductName;
        }

        public void setExpiry(String date) {
            etExpiration.setText(date);
        }

        public void setName(String name) {
            etProductName.setText(name);
        }
    }

    /**
     * Input for show(): quantity is the starting stepper value, and existingQuantity only decides
     * whether the stock notice appears.
     */
    public static class Product {
        public final String barcode;
        public final String name;
        public final String expiryDate;
        public final String category;
        public final String batchNumber;
        public final int quantity;
        public final String sellingPrice;
        /** How many of this product are already in inventory — 0 for a brand-new product. */
        public final int existingQuantity;
        /** Empty if not set. */
        public final String size;
        /** Empty if not set. */
        public final String costPrice;

        /** Constructors without size/cost price leave them empty. */
        public Product(String barcode, String name, String expiryDate,
                       String category, String batchNumber, int quantity, String sellingPrice,
                       int existingQuantity) {
            // This constructor and the next delegate to the full one. The full constructor turns a
            // null size or cost price into an empty string, so etSize and etCostPrice never
            // receive null.
            this(barcode, name, expiryDate, category, batchNumber, quantity, sellingPrice, existingQuantity, "", "");
        }

        public Product(String barcode, String name, String expiryDate,
                       String category, String batchNumber, int quantity, String sellingPrice,
                       int existingQuantity, String size) {
            this(barcode, name, expiryDate, category, batchNumber, quantity, sellingPrice, existingQuantity, size, "");
        }

        public Product(String barcode, String name, String expiryDate,
                       String category, String batchNumber, int quantity, String sellingPrice,
                       int existingQuantity, String size, String costPrice) {
            this.barcode           = barcode;
            this.name              = name;
            this.expiryDate        = expiryDate;
            this.category          = category;
            this.batchNumber       = batchNumber;
            this.quantity          = quantity;
            this.sellingPrice      = sellingPrice;
            this.existingQuantity  = existingQuantity;
            this.size              = size == null ? "" : size;
            this.costPrice         = costPrice != null ? costPrice : "";
        }
    }

    /**
     * listener may be null. In that case the scan icons do nothing, and confirm still validates
     * and closes the dialog but reports nothing.
     */
    public static Handle show(Context context, Product product, Listener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_to_inventory, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        // The transparent window background lets the layout's own background show in place of the
        // default dialog frame.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText etBarcode = view.findViewById(R.id.etBarcode);
        EditText etName = view.findViewById(R.id.etProductName);
        EditText etExpiry = view.findViewById(R.id.etExpiration);
        TextView tvCategory = view.findViewById(R.id.tvCategory);
        TextView tvBatchNumber = view.findViewById(R.id.tvBatchNumber);
        TextView tvQuantity = view.findViewById(R.id.tvQuantity);
        TextView tvCurrentStock = view.findViewById(R.id.tvCurrentStock);
        EditText etSellingPrice = view.findViewById(R.id.etSellingPrice);
        EditText etCostPrice = view.findViewById(R.id.etCostPrice);
        EditText etSize = view.findViewById(R.id.etSize);
        ImageView ivScanExpiry = view.findViewById(R.id.ivScanExpiry);
        ImageView ivScanName = view.findViewById(R.id.ivScanName);

        etBarcode.setText(product.barcode);
        etName.setText(product.name);
        etExpiry.setText(product.expiryDate);
        tvCategory.setText(product.category);
        tvBatchNumber.setText(product.batchNumber);
        etSellingPrice.setText(product.sellingPrice);
        etCostPrice.setText(product.costPrice);
        etSize.setText(product.size);

        // Tell the user that the quantity is added to the existing stock.
        if (tvCurrentStock != null && product.existingQuantity > 0) {
            // When existingQuantity is 0 or less the notice is left as the layout has it. An
            // existingQuantity of 5 shows "Currently in stock: 5 - this will add to it".
            tvCurrentStock.setText("Currently in stock: " + product.existingQuantity + " - this will add to it");
            tvCurrentStock.setVisibility(View.VISIBLE);
        }

        // The quantity is a one-element array because lambdas can capture only effectively final
        // locals. The confirm handler reads the live value at click time.
        final int[] quantity = {product.quantity};
        tvQuantity.setText(String.valueOf(quantity[0]));

        view.findViewById(R.id.btnClose).setOnClickListener(v ->
                dialog.dismiss());

        view.findViewById(R.id.btnQtyMinus).setOnClickListener(v -> {
            // Minus stops at 0, so a quantity of 0 can still be confirmed. Plus has no upper
            // limit.
            if (quantity[0] > 0) {
                quantity[0]--;
                tvQuantity.setText(String.valueOf(quantity[0]));
            }
        });

        view.findViewById(R.id.btnQtyPlus).setOnClickListener(v -> {
            quantity[0]++;
            tvQuantity.setText(String.valueOf(quantity[0]));
        });

        // Category picker
        view.findViewById(R.id.rowCategory).setOnClickListener(v ->
                new AlertDialog.Builder(context)
                        .setTitle("Select Category")
                        .setItems(CategoryMapper.CATEGORIES, (d, which) -> {
                            // which indexes the same CATEGORIES array that setItems displays, so
                            // the chosen text always matches the tapped row.
                            String selected = CategoryMapper.CATEGORIES[which];
                            tvCategory.setText(selected);
                            // Regenerate batch number based on new category
                            tvBatchNumber.setText(generateBatchNumber(selected));
                        })
                        .show());

        // The scan icons may be missing from the layout, hence the null checks before wiring them.
        if (ivScanExpiry != null)
            ivScanExpiry.setOnClickListener(v -> {
                if (listener != null) listener.onScanExpiryClicked();
            });

        if (ivScanName != null)
            ivScanName.setOnClickListener(v -> {
                if (listener != null) listener.onScanNameClicked();
            });

        View.OnClickListener confirmListener = v -> {
            // The name is checked before the barcode, so with both empty only the name toast
            // shows. After a failed check the dialog stays open and keeps its input.
            String name = etName.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(context, "Product name is required",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            String barcode = etBarcode.getText().toString().trim();
            if (barcode.isEmpty()) {
                Toast.makeText(context, "Barcode is required",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog closes before onConfirm runs, so the listener always sees it already
            // dismissed.
            dialog.dismiss();

            if (listener != null) {
                // The clicked view's id picks the location: btnToStockroom gives "Stockroom", and
                // the other button sharing this listener gives "On Display".
                String location = v.getId() == R.id.btnToStockroom
                        ? "Stockroom" : "On Display";
                listener.onConfirm(
                        barcode,
                        location,
                        quantity[0],
                        name,
                        tvCategory.getText().toString(),
                        etExpiry.getText().toString().trim(),
                        etSellingPrice.getText().toString().trim(),
                        etCostPrice.getText().toString().trim());
            }
        };

        view.findViewById(R.id.btnToStockroom).setOnClickListener(confirmListener);
        view.findViewById(R.id.btnOnDisplay).setOnClickListener(confirmListener);

        dialog.show();

        return new Handle(etExpiry, etName);
    }

    /**
     * Keeps only ASCII letters, uppercases them and cuts the result to four, so "Dairy & Eggs"
     * becomes "DAIRYEGGS" and then "DAIR-00001". A null category or one with no letters, such as
     * "123", gives "GEN-00001". The numeric part is fixed, so the same category always gets the
     * same string.
     */
    public static String generateBatchNumber(String category) {
        String prefix = category == null ? ""
                : category.replaceAll("[^A-Za-z]", "")
                .toUpperCase();
        if (prefix.isEmpty()) prefix = "GEN";
        else if (prefix.length() > 4) prefix = prefix.substring(0, 4);
        return prefix + "-00001";
    }
}
