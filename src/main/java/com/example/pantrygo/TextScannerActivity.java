/*
 * Subclasses pass a layout, log tag and refusal message to the constructor and implement
 * onTextDetected; everything else happens here. onCreate creates a single-thread executor and a
 * Latin text recognizer, then either starts the camera at once or asks for permission through the
 * launcher registered in the constructor. startCamera waits for the camera provider on the main
 * executor and binds a preview plus a keep-latest analyzer to this activity's lifecycle. Each
 * frame goes to the recognizer on the executor thread, and successful results reach
 * onTextDetected. onDestroy shuts the executor down and closes the recognizer.
 */
package com.example.pantrygo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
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
 * Camera plumbing of the expiry and product name scanners: shows the given layout, asks for the
 * camera, shows the back camera in the layout's previewView and runs text recognition on each
 * frame, handing the recognized Text to onTextDetected on the main thread. btnCloseScanner, a
 * refused permission or a camera that can't start close the screen with RESULT_CANCELED.
 */
abstract class TextScannerActivity extends AppCompatActivity {

    /**
     * Set once by the subclass constructor; onCreate uses the layout and the camera error path
     * uses the tag.
     */
    private final int layoutId;
    private final String logTag;

    private PreviewView previewView;
    /**
     * One thread, so frames are analysed one after another; created in onCreate and shut down in
     * onDestroy.
     */
    private ExecutorService cameraExecutor;
    private TextRecognizer textRecognizer;

    private final ActivityResultLauncher<String> requestPermissionLauncher;

    protected TextScannerActivity(int layoutId, String logTag, String permissionMessage) {
        this.layoutId = layoutId;
        this.logTag = logTag;
        // Registered in the constructor, before the activity is created, as
        // registerForActivityResult requires; this callback only runs when onCreate had to ask for
        // the camera.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                startCamera();
            } else {
                Toast.makeText(this, permissionMessage, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Called on the main thread with the text of each frame that was read. */
    protected abstract void onTextDetected(Text text);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        // Every layout passed in is expected to contain the previewView and btnCloseScanner ids
        // looked up here.
        previewView = findViewById(R.id.previewView);
        cameraExecutor = Executors.newSingleThreadExecutor();
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        findViewById(R.id.btnCloseScanner).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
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
        // The listener runs on the main executor, so the Toast and finish in the catch can touch
        // the UI directly.
        cameraProviderFuture.addListener(() -> {
            try {
                bindPreviewAndAnalysis(cameraProviderFuture.get());
            } catch (ExecutionException | InterruptedException | RuntimeException e) {
                Log.e(logTag, "Failed to bind camera", e);
                Toast.makeText(this, "Unable to start camera: " + e.getMessage(), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindPreviewAndAnalysis(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while recognition is still busy, so the
        // analyzer gets the newest frame rather than a backlog.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The analyzer runs on cameraExecutor, but Task listeners added without an executor run on
        // the main thread, which is how onTextDetected gets there.
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            Image mediaImage = imageProxy.getImage();
            // An unclosed proxy would stop further frames from arriving, so a proxy without an
            // image is closed before returning.
            if (mediaImage == null) {
                imageProxy.close();
                return;
            }
            // Passing the frame's rotation lets the recognizer read text upright whatever way the
            // device is held.
            InputImage inputImage = InputImage.fromMediaImage(
                    mediaImage,
                    imageProxy.getImageInfo().getRotationDegrees());
            // Closed on completion, success or not, so the analyzer keeps getting frames.
            textRecognizer.process(inputImage)
                    .addOnSuccessListener(this::onTextDetected)
                    .addOnCompleteListener(task -> imageProxy.close());
        });

        // unbindAll removes any use cases bound earlier, so this bind replaces them rather than
        // adding to them; binding to this activity ties the camera to its lifecycle.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the executor and recognizer are released here; the camera is released through its
        // lifecycle binding.
        cameraExecutor.shutdown();
        textRecognizer.close();
    }
}
