/*
 * Turns a sale into a single byte stream for a Bluetooth receipt printer and sends it, and
 * remembers which paired printer to use. buildReceipt writes command bytes, a raster image of the
 * logo, and 32-column ASCII text lines built by row, repeat and line. saveSelected and
 * selectedName keep the chosen device in private SharedPreferences, and print reads the saved
 * address, connects over RFCOMM on a new thread and reports through Callback from that thread.
 */
package com.example.pantrygo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ReceiptPrinter {

    public interface Callback {
        void onSuccess();
        void onFailure(String reason);
    }

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in print; the printer must offer
     * this service for connect to succeed.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String PREFS    = "receipt_printer";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_NAME    = "name";

    /**
     * LINE_WIDTH is the text column count used by row and repeat; PAPER_WIDTH_PX is the raster
     * width, giving 384 / 8 = 48 bytes per image row.
     */
    private static final int LINE_WIDTH = 32;
    private static final int PAPER_WIDTH_PX = 384;
    private static final int LOGO_WIDTH_PX  = 176;
    /**
     * Shifts the logo left of center: x = (384 - 176) / 2 - 80 = 24 pixels.
     */
    private static final int LOGO_X_NUDGE_PX = -80;

    /**
     * Returns an empty list, never null, when the device has no Bluetooth adapter.
     */
    public static List<BluetoothDevice> pairedDevices() {
        List<BluetoothDevice> list = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) list.addAll(adapter.getBondedDevices());
        return list;
    }

    /**
     * apply writes to disk later, but the in-memory values update at once, so selectedName called
     * right after sees the new choice.
     */
    public static void saveSelected(Context context, BluetoothDevice device) {
        prefs(context).edit()
                .putString(KEY_ADDRESS, device.getAddress())
                .putString(KEY_NAME, device.getName())
                .apply();
    }

    public static String selectedName(Context context) {
        return prefs(context).getString(KEY_NAME, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The address is read on the caller's thread before the worker starts; all connection work and
     * the 2-second wait run on the worker, so callbacks never arrive on the UI thread.
     */
    public static void print(Context context, byte[] data, Callback callback) {
        String address = prefs(context).getString(KEY_ADDRESS, null);
        new Thread(() -> {
            BluetoothSocket socket = null;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    callback.onFailure("Turn on Bluetooth to print the receipt");
                    return;
                }
                if (address == null) {
                    callback.onFailure("No printer chosen yet");
                    return;
                }
                // Discovery is cancelled first because an ongoing scan slows down or breaks a
                // connect attempt.
                adapter.cancelDiscovery();
                BluetoothDevice device = adapter.getRemoteDevice(address);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                Thread.sleep(2000);         // wait before the socket is closed
                callback.onSuccess();
            } catch (Exception e) {
                callback.onFailure("Couldn't print - check the printer is on, paired, and has paper");
            } finally {
                if (socket != null) {
                    try { socket.close(); } catch (Exception ignored) { }
                }
            }
        }).start();
    }

    /**
     * Layout order is logo, store name, optional address, phone and cashier around the date, a
     * dashed item block with two lines per item, totals, payment and change, then the footer;
     * address, phone and cashier are skipped when null or empty.
     */
    public static byte[] buildReceipt(
            Context context,
            String storeName, String storeAddress, String storePhone, String cashierLine,
            String receiptNumber, String dateTime,
            List<CartItem> items,
            double subtotal, double discount, double total,
            String paymentMethod, double amountReceived, double change) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        write(out, new byte[]{0x1B, 0x40});
        write(out, new byte[]{0x1B, 0x61, 0x01});

        printLogo(out, context);
        write(out, new byte[]{0x1B, 0x45, 0x01, 0x1D, 0x21, 0x01});
        line(out, storeName);
        write(out, new byte[]{0x1B, 0x45, 0x00, 0x1D, 0x21, 0x00});
        if (storeAddress != null && !storeAddress.isEmpty()) line(out, storeAddress);
        if (storePhone   != null && !storePhone.isEmpty())   line(out, storePhone);
        line(out, dateTime);
        if (cashierLine != null && !cashierLine.isEmpty())    line(out, cashierLine);

        write(out, new byte[]{0x1B, 0x61, 0x00});
        line(out, repeat('-'));
        for (CartItem item : items) {
            line(out, row(item.name, money(item.lineTotal())));
            line(out, "  " + money(item.unitPrice) + " x " + item.quantity);
        }
        line(out, repeat('-'));
        line(out, row("Subtotal", money(subtotal)));
        line(out, row("Discount", money(discount)));
        write(out, new byte[]{0x1B, 0x45, 0x01, 0x1D, 0x21, 0x01});
        line(out, row("TOTAL", money(total)));
        write(out, new byte[]{0x1B, 0x45, 0x00, 0x1D, 0x21, 0x00});
        line(out, repeat('-'));
        line(out, row("Payment (" + paymentMethod + ")", money(amountReceived)));
        write(out, new byte[]{0x1B, 0x45, 0x01});
        line(out, row("Change", money(change)));

        write(out, new byte[]{0x1B, 0x45, 0x00});
        line(out, repeat('-'));
        write(out, new byte[]{0x1B, 0x61, 0x01});

        line(out, "");
        line(out, "Thank you for shopping!");
        line(out, receiptNumber + " - Powered by PantryGo");

        write(out, new byte[]{0x1B, 0x64, 0x04});
        write(out, new byte[]{0x1D, 0x56, 0x01});

        return out.toByteArray();
    }

    /**
     * Any exception here is swallowed, so a missing or undecodable logo leaves a receipt without
     * an image rather than a failed build.
     */
    private static void printLogo(ByteArrayOutputStream out, Context context) {
        try {
            Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
            if (source == null) return;
            // Keeps the aspect ratio at 176 pixels wide; a 500 x 250 source gives height round(0.5
            // * 176) = 88.
            int height = Math.round((float) source.getHeight() / source.getWidth() * LOGO_WIDTH_PX);
            Bitmap scaled = Bitmap.createScaledBitmap(source, LOGO_WIDTH_PX, height, true);
            Bitmap centered = Bitmap.createBitmap(PAPER_WIDTH_PX, height, Bitmap.Config.ARGB_8888);
            // The margin around the logo stays transparent, which rasterCommand prints as blank
            // because pixels with alpha below 128 never count as dark.
            centered.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(centered);
            float x = (PAPER_WIDTH_PX - LOGO_WIDTH_PX) / 2f + LOGO_X_NUDGE_PX;
            canvas.drawBitmap(scaled, x, 0, null);
            write(out, new byte[]{0x1B, 0x61, 0x00});
            write(out, rasterCommand(centered));
            write(out, new byte[]{0x1B, 0x61, 0x01});
            line(out, "");                                  // breathing room below the logo
        } catch (Exception ignored) {
        }
    }

    /**
     * Packs a bitmap into one bit per pixel, most significant bit leftmost, with each row padded
     * to whole bytes: a width of 384 gives (384 + 7) / 8 = 48 bytes per row.
     */
    private static byte[] rasterCommand(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerRow = (w + 7) / 8;
        byte[] data = new byte[bytesPerRow * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = bitmap.getPixel(x, y);
                boolean dark;
                // Opaque pixels are dark when their weighted brightness (weights summing to 1000,
                // range 0 to 255) is below 128; gray (100, 100, 100) gives 100 and prints black.
                if (Color.alpha(color) < 128) dark = false;
                else {
                    int luma = (Color.red(color) * 299 + Color.green(color) * 587
                            + Color.blue(color) * 114) / 1000;
                    dark = luma < 128;
                }
                if (dark) {
                    // For x = 10 the pixel lands in byte 1 of the row with mask 0x80 >> 2 = 0x20.
                    int idx = y * bytesPerRow + (x / 8);
                    data[idx] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{0x1D, 0x76, 0x30});
        write(out, new byte[]{0x00});
        // Width in bytes and height each follow as two bytes, low then high; a height of 300 is
        // written as 0x2C, 0x01.
        write(out, new byte[]{(byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) h, (byte) (h >> 8)});
        write(out, data);
        return out.toByteArray();
    }

    /**
     * Uses a plain "P" rather than the peso sign, because line would replace any non-ASCII
     * character with '?'.
     */
    private static String money(double amount) {
        return String.format(Locale.US, "P%.2f", amount);
    }

    /**
     * Left-aligns left and right-aligns right in 32 columns, cutting left so at least one space
     * remains; "Subtotal" with "P123.45" gets 17 spaces between. If right has 32 or more
     * characters, left is dropped entirely and the line is right alone.
     */
    private static String row(String left, String right) {
        int maxLeft = LINE_WIDTH - right.length() - 1;
        if (left.length() > maxLeft) left = left.substring(0, Math.max(0, maxLeft));
        StringBuilder sb = new StringBuilder(left);
        while (sb.length() + right.length() < LINE_WIDTH) sb.append(' ');
        sb.append(right);
        return sb.toString();
    }

    private static String repeat(char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LINE_WIDTH; i++) sb.append(c);
        return sb.toString();
    }

    private static void line(ByteArrayOutputStream out, String text) {
        StringBuilder safe = new StringBuilder();
        // Every character of 128 or above becomes '?', so the ASCII encoding below never meets an
        // unmappable character.
        for (char ch : text.toCharArray()) safe.append(ch < 128 ? ch : '?');
        safe.append('\n');
        write(out, safe.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
