/*
 * Captures one barcode from the back camera and returns its raw value to the caller, or returns a
 * cancel, or a flag asking for manual entry. onCreate checks the camera permission; startCamera
 * then gets the camera provider asynchronously, and bindPreviewAndAnalysis binds a preview and a
 * frame analyzer to this activity's lifecycle. Each frame goes to the ML Kit scanner, and its
 * results reach onBarcodesDetected. That method first updates the timer for the ignored code, then
 * accepts the first usable value. The handled flag lets only one accepted value set the result and
 * finish the screen.
 */
package com.example.pantrygo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScannerActivity extends AppCompatActivity {

    /**
     * Result extras: EXTRA_SCANNED_CODE carries the accepted raw barcode string, and
     * EXTRA_MANUAL_ENTRY is true when the user chose to type the code instead.
     */
    public static final String EXTRA_SCANNED_CODE = "extra_scanned_code";
    public static final String EXTRA_MANUAL_ENTRY = "extra_manual_entry";

    private PreviewView previewView;
    /**
     * Runs the frame analyzer on one background thread, so frames are submitted one at a time; it
     * is shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    private BarcodeScanner barcodeScanner;
    /**
     * Flipped once by compareAndSet in onBarcodesDetected, so frames finishing after the first
     * accepted code cannot post a second result or call finish again.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);

    /**
     * Optional input extra naming a barcode value to skip until it has been out of view for
     * IGNORE_CLEAR_AFTER_MS.
     */
    public static final String EXTRA_IGNORE_CODE = "extra_ignore_code";

    /**
     * Null means nothing is skipped; onBarcodesDetected sets it back to null once the grace period
     * runs out.
     */
    private String ignoreCode;

    // ML Kit gives no signal when a barcode leaves the view; it simply stops
    // reporting it. Track when we last saw the ignored barcode and only forget
    // it (allowing a fresh scan of the same item) once this grace period elapses
    // without it reappearing.
    private static final long IGNORE_CLEAR_AFTER_MS = 900;
    private long ignoreLastSeenMs;

    /**
     * Without the camera there is nothing to scan, so a denial cancels the result and closes the
     * screen.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startCamera();
                } else {
                    Toast.makeText(this, "Camera permission is required to scan barcodes", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        previewView = findViewById(R.id.previewView);
        cameraExecutor = Executors.newSingleThreadExecutor();
        barcodeScanner = BarcodeScanning.getClient();
        ignoreCode = getIntent().getStringExtra(EXTRA_IGNORE_CODE);
        // Start the grace period now so the ignored code is also forgotten if it
        // never shows up in the camera's view.
        ignoreLastSeenMs = SystemClock.elapsedRealtime();

        findViewById(R.id.btnCloseScanner).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Manual entry returns RESULT_OK with no scanned code, so callers must check
        // EXTRA_MANUAL_ENTRY before reading EXTRA_SCANNED_CODE.
        findViewById(R.id.btnEnterManually).setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra(EXTRA_MANUAL_ENTRY, true);
            setResult(RESULT_OK, result);
            finish();
        });

        // If permission is already granted, the camera starts now; otherwise the launcher callback
        // starts it after the user answers.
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

        // The listener runs on the main executor, so binding and the Toast and finish in the catch
        // happen on the UI thread. RuntimeException is caught too, so a failure while binding also
        // ends with a cancel result.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreviewAndAnalysis(cameraProvider);
            } catch (ExecutionException | InterruptedException | RuntimeException e) {
                Log.e("BarcodeScanner", "Failed to bind camera", e);
                Toast.makeText(this, "Unable to start camera: " + e.getMessage(), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindPreviewAndAnalysis(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so the
        // scanner sees the newest frame instead of a backlog. The 1920x1080 size is a target that
        // CameraX may swap for a supported size.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(new Size(1920, 1080))
                .build();

        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            Image mediaImage = imageProxy.getImage();
            // Every path must close the proxy; with KEEP_ONLY_LATEST an unclosed frame stops
            // further frames from being delivered.
            if (mediaImage == null) {
                imageProxy.close();
                return;
            }

            InputImage inputImage = InputImage.fromMediaImage(
                    mediaImage,
                    imageProxy.getImageInfo().getRotationDegrees());

            // The complete listener fires on both success and failure, so the frame stays open
            // until ML Kit is done with it and is then always released.
            barcodeScanner.process(inputImage)
                    .addOnSuccessListener(this::onBarcodesDetected)
                    .addOnCompleteListener(task -> imageProxy.close());
        });

        // Clears any earlier use cases so that a repeated startCamera does not bind a second set.
        cameraProvider.unbindAll();
        Camera camera = cameraProvider.bindToLifecycle(
                this,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                imageAnalysis);

        // Tap-to-focus needs the Camera returned by the bind, so it can only be set up here.
        setupTapToFocus(camera);
    }

    private void setupTapToFocus(Camera camera) {
        previewView.setOnTouchListener((view, event) -> {
            // Events other than ACTION_UP are consumed so the gesture keeps reaching this
            // listener; focus is requested once, when the finger lifts.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            // The factory maps view coordinates to camera coordinates, taking the preview's
            // scaling into account.
            MeteringPointFactory factory = previewView.getMeteringPointFactory();
            MeteringPoint point = factory.createPoint(event.getX(), event.getY());
            FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
            camera.getCameraControl().startFocusAndMetering(action);
            return true;
        });
    }

    private void onBarcodesDetected(List<Barcode> barcodes) {
        // Run on every frame, including empty ones, so the timer below can check
        // whether the ignored barcode has finally left the camera's view.
        if (ignoreCode != null) {
            long now = SystemClock.elapsedRealtime();
            boolean stillVisible = false;
            for (Barcode b : barcodes) {
                if (ignoreCode.equals(b.getRawValue())) {
                    stillVisible = true;
                    break;
                }
            }
            // Example: the ignored code was last seen at 1000 ms. A frame without it at 1800 keeps
            // it, since 800 is not over 900. A frame without it at 1950 clears it, since 950 is
            // over 900.
            if (stillVisible) {
                ignoreLastSeenMs = now;
            } else if (now - ignoreLastSeenMs > IGNORE_CLEAR_AFTER_MS) {
                ignoreCode = null;
            }
        }

        // Once a result is pending, later frames skip the loop entirely.
        if (barcodes.isEmpty() || handled.get()) return;
        for (Barcode barcode : barcodes) {
            String rawValue = barcode.getRawValue();
            // Barcodes are tried in list order, and the first value that is neither ignored nor
            // null or empty is taken.
            if (rawValue != null && rawValue.equals(ignoreCode)) continue;
            if (rawValue == null || rawValue.isEmpty()) continue;
            // Only the first caller to flip the flag sets the result; any other caller keeps
            // scanning the list but can never win.
            if (handled.compareAndSet(false, true)) {
                // The result is set and the activity is finished on the UI thread.
                runOnUiThread(() -> {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_SCANNED_CODE, rawValue);
                    setResult(RESULT_OK, result);
                    finish();
                });
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the analysis thread and the scanner client when the screen is destroyed.
        super.onDestroy();
        cameraExecutor.shutdown();
        barcodeScanner.close();
    }
}
