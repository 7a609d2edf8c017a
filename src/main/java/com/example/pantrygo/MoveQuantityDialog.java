/*
 * Builds a one-off AlertDialog around dialog_move_quantity. The count lives only in tvMoveQty's
 * text: minus and plus parse and rewrite it, and Confirm parses it once more and passes it to the
 * listener. Cancel, or any other way of closing the dialog, never calls the listener.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Asks how many units to move, from 1 up to maxQuantity.
 */
public final class MoveQuantityDialog {

    public interface OnMoveListener {
        void onMove(int quantity);
    }

    private MoveQuantityDialog() {}

    public static void show(Context context, String productName, int maxQuantity, OnMoveListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_move_quantity, null);
        TextView tvQty = view.findViewById(R.id.tvMoveQty);
        ((TextView) view.findViewById(R.id.tvMoveProductName)).setText(productName);
        // The count starts at 1. For example, with maxQuantity 3, plus goes 1, 2, 3 and then
        // stops, and minus stops at 1.
        tvQty.setText("1");

        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        // The shown number is the state; the buttons step it within 1..maxQuantity.
        view.findViewById(R.id.btnMoveQtyMinus).setOnClickListener(v -> {
            int qty = Integer.parseInt(tvQty.getText().toString());
            if (qty > 1) tvQty.setText(String.valueOf(qty - 1));
        });
        view.findViewById(R.id.btnMoveQtyPlus).setOnClickListener(v -> {
            int qty = Integer.parseInt(tvQty.getText().toString());
            if (qty < maxQuantity) tvQty.setText(String.valueOf(qty + 1));
        });
        view.findViewById(R.id.btnMoveConfirm).setOnClickListener(v -> {
            // The dialog is closed before the listener runs, so whatever the listener opens next
            // is not shown under this dialog.
            dialog.dismiss();
            listener.onMove(Integer.parseInt(tvQty.getText().toString()));
        });
        view.findViewById(R.id.btnMoveCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
