package com.example.pantrygo;

import android.content.Intent;

import com.google.mlkit.vision.text.Text;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera screen that reads printed text and returns the first expiry date found as
 * EXTRA_EXPIRY_TEXT with RESULT_OK, or RESULT_CANCELED when closed, refused the camera or unable
 * to start it. Each recognized line goes through ExpiryDateParser.findInLine, so a date only
 * counts next to an expiry keyword on the same line.
 */
public class ExpiryScannerActivity extends TextScannerActivity {

    public static final String EXTRA_EXPIRY_TEXT = "extra_expiry_text";

    // Several frames may find a date before finish() takes effect; only the first is returned.
    private final AtomicBoolean handled = new AtomicBoolean(false);

    public ExpiryScannerActivity() {
        super(R.layout.activity_expiry_scanner, "ExpiryScanner",
                "Camera permission is required to scan expiry dates");
    }

    /** Returns the first date that any line of the frame yields, in reading order. */
    @Override
    protected void onTextDetected(Text text) {
        if (handled.get()) return;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String date = ExpiryDateParser.findInLine(line.getText());
                if (date != null && handled.compareAndSet(false, true)) {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_EXPIRY_TEXT, date);
                    setResult(RESULT_OK, result);
                    finish();
                    return;
                }
            }
        }
    }
}
