package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.text.Text;

/**
 * Camera screen that reads the text on a package, shows it (tvRawOcrText) with a guess at the
 * product name (tvNameGuess), and returns the guess as EXTRA_NAME_TEXT with RESULT_OK when Use
 * this name is pressed. Closing, a refused permission or a camera that can't start give
 * RESULT_CANCELED.
 */
public class ProductNameScannerActivity extends TextScannerActivity {

    public static final String EXTRA_NAME_TEXT = "extra_name_text";

    private TextView tvRawOcrText;
    private TextView tvNameGuess;
    // Latest guess; kept through frames that read nothing, so a shaky hand doesn't clear it.
    private String nameGuess;

    public ProductNameScannerActivity() {
        super(R.layout.activity_product_name_scanner, "ProductNameScanner",
                "Camera permission is required to scan product names");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvRawOcrText = findViewById(R.id.tvRawOcrText);
        tvNameGuess = findViewById(R.id.tvNameGuess);

        findViewById(R.id.btnUseThisName).setOnClickListener(v -> {
            if (nameGuess == null) {
                Toast.makeText(this, "Point the camera at the product's name first", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_NAME_TEXT, nameGuess);
            setResult(RESULT_OK, result);
            finish();
        });
    }

    /**
     * The name is usually the largest print on the front of a package, so the guess is the
     * tallest line that is mostly letters (at least three, and more letters than digits); lines
     * such as weights, prices and codes are passed over.
     */
    @Override
    protected void onTextDetected(Text text) {
        if (text.getText().trim().isEmpty()) return;
        tvRawOcrText.setText(text.getText());

        String best = null;
        int bestHeight = -1;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String candidate = line.getText().trim();
                int letters = 0;
                int digits = 0;
                for (char c : candidate.toCharArray()) {
                    if (Character.isLetter(c)) letters++;
                    else if (Character.isDigit(c)) digits++;
                }
                if (letters < 3 || digits >= letters) continue;
                Rect box = line.getBoundingBox();
                int height = box != null ? box.height() : 0;
                if (height > bestHeight) {
                    best = candidate;
                    bestHeight = height;
                }
            }
        }
        if (best != null) {
            nameGuess = best;
            tvNameGuess.setText(best);
        }
    }
}
