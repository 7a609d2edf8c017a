package com.example.pantrygo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera screen that reads the text on a package, shows it (tvRawOcrText) with a guess at the
 * product name (tvNameGuess), and returns the guess as EXTRA_NAME_TEXT with RESULT_OK when Use
 * this name is pressed. Closing, a refused permission or a camera that can't start give
 * RESULT_CANCELED.
 */
public class ProductNameScannerActivity extends AppCompatActivity {

    public static final String EXTRA_NAME_TEXT = "extra_name_text";

    private PreviewView previewView;
    private TextView tvRawOcrText;
    private TextView tvNameGuess;
    private ExecutorService cameraExecutor;
    private TextRecognizer textRecognizer;
    // Latest guess; kept through frames that read nothing, so a shaky hand doesn't clear it.
    private String nameGuess;

    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startCamera();
                } else {
                    Toast.makeText(this, "Camera permission is required to scan product names", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_name_scanner);

        previewView = findViewById(R.id.previewView);
        tvRawOcrText = findViewById(R.id.tvRawOcrText);
        tvNameGuess = findViewById(R.id.tvNameGuess);
        cameraExecutor = Executors.newSingleThreadExecutor();
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        findViewById(R.id.btnCloseScanner).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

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

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                bindPreviewAndAnalysis(cameraProviderFuture.get());
            } catch (ExecutionException | InterruptedException | RuntimeException e) {
                Log.e("ProductNameScanner", "Failed to bind camera", e);
                Toast.makeText(this, "Unable to start camera: " + e.getMessage(), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindPreviewAndAnalysis(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            Image mediaImage = imageProxy.getImage();
            if (mediaImage == null) {
                imageProxy.close();
                return;
            }
            InputImage inputImage = InputImage.fromMediaImage(
                    mediaImage,
                    imageProxy.getImageInfo().getRotationDegrees());
            textRecognizer.process(inputImage)
                    .addOnSuccessListener(this::onTextDetected)
                    .addOnCompleteListener(task -> imageProxy.close());
        });

        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
    }

    /**
     * The name is usually the largest print on the front of a package, so the guess is the
     * tallest line that is mostly letters (at least three, and more letters than digits); lines
     * such as weights, prices and codes are passed over.
     */
    private void onTextDetected(Text text) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
        textRecognizer.close();
    }
}
