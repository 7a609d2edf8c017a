/*
 * Shows a scrollable dialog listing every batch of one barcode, fetched with
 * PantryGoApiClient.listBatches. The dialog opens at once with a loading line. The callback then
 * replaces that line with one row per batch, or writes the error message into it. In the order the
 * batches come back, the first one with positive quantity is marked to sell first.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Shared dialog showing every expiry batch for a given barcode.
 */
public final class BatchListDialog {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private BatchListDialog() {}

    public static void show(Context context, String productName, String barcode) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        list.setPadding(pad, dp(context, 8), pad, dp(context, 8));

        TextView loading = new TextView(context);
        loading.setText("Loading batches…");
        list.addView(loading);

        // Wrapping the list in a ScrollView lets a long batch list scroll inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(productName)
                .setView(scroll)
                .setPositiveButton("Close", null)
                .create();
        // The dialog is shown before the request, so the user sees the loading state. The
        // callbacks then edit views of a dialog that is already on screen.
        dialog.show();

        PantryGoApiClient.listBatches(barcode, new PantryGoApiClient.BatchListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> batches) {
                // Removes the loading line; an empty batch list leaves the dialog body blank.
                list.removeAllViews();
                boolean firstBatchMarked = false;
                for (ProductEntity batch : batches) {
                    // Example: quantities 0, 5 and 3 mark only the second row. The first row has
                    // no stock, and after the second row firstBatchMarked is already true.
                    boolean isFirstSellable = !firstBatchMarked && batch.quantity > 0;
                    firstBatchMarked = firstBatchMarked || isFirstSellable;
                    list.addView(batchRow(context, batch, isFirstSellable));
                }
            }

            @Override
            public void onFailure(String message) {
                // On failure, the loading line stays in place and shows the message instead.
                loading.setText(message);
            }
        });
    }

    /**
     * isSellFirst marks this row as the one to sell first. It selects the green background and the
     * label.
     */
    private static LinearLayout batchRow(Context context, ProductEntity batch, boolean isSellFirst) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 12);
        row.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(context, 10));
        // The sell-first row gets a light green background, and every other row a light grey one.
        bg.setColor(Color.parseColor(isSellFirst ? "#E8F5E9" : "#F5F5F5"));
        row.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(context, 8);
        row.setLayoutParams(lp);

        if (isSellFirst) {
            TextView sellFirst = new TextView(context);
            sellFirst.setText("SELL FIRST");
            sellFirst.setTextColor(Color.parseColor("#1B5E20"));
            sellFirst.setTextSize(11);
            sellFirst.setTypeface(Typeface.DEFAULT_BOLD);
            sellFirst.setGravity(Gravity.START);
            row.addView(sellFirst);
        }

        TextView expiry = new TextView(context);
        expiry.setText(new StringBuilder()
                .append("Expires ")
                .append(batch.expiryDate != null ? batch.expiryDate : "—")
                .toString());
        expiry.setTextColor(Color.BLACK);
        expiry.setTextSize(14);
        expiry.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(expiry);

        // Stockroom stock is the quantity minus the amount on display, floored at zero. For
        // example, 10 with 4 on display gives 6, and 3 with 5 on display gives 0 instead of -2.
        int stockroom = Math.max(0, batch.quantity - batch.displayQuantity);
        TextView details = new TextView(context);
        details.setText(new StringBuilder()
                .append("Batch #: ").append(batch.batchNumber != null ? batch.batchNumber : "—")
                .append("\nQty: ").append(batch.quantity)
                .append("  (On display ").append(batch.displayQuantity)
                .append(" · Stockroom ").append(stockroom)
                .append(")")
                .toString());
        details.setTextColor(Color.parseColor("#555555"));
        details.setTextSize(12);
        row.addView(details);

        return row;
    }

    /**
     * Converts dp to pixels by screen density, rounded; for example, 16 dp at density 2.75 gives
     * 44 px.
     */
    private static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
