/*
 * Asks for the camera permission, then builds a back-camera source whose frames go to a
 * TextRecognizer. That recognizer's processor, OcrDetectorProcessor, draws into the overlay and
 * reports back through sendData. The camera is started in onResume and in the permission callback,
 * stopped in onPause and released in onDestroy. If the permission is refused, the activity
 * finishes with no result set.
 */
package com.torsanor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.vision.text.TextRecognizer;
import com.torsanor.camera.CameraSource;
import com.torsanor.camera.CameraSourcePreview;
import com.torsanor.camera.GraphicOverlay;

import java.io.IOException;

/**
 * Escaneo del DNIe con la cámara: vista previa, capa con los bloques reconocidos y el procesador
 * que busca la CAN. Cuando la encuentra devuelve RESULT_OK con la CAN en "EXTRA_CAN"; si el
 * usuario vuelve atrás, RESULT_CANCELED.
 */
public class OcrCaptureActivity extends Activity implements WidgetDNIeMainActivity.MyCommInterface {

    private static final String TAG = "OcrCaptureActivity";
    /**
     * onRequestPermissionsResult matches this request code and ignores any other.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<OcrGraphic> mGraphicOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_capture);
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // With the permission already granted, the source is only built here; onResume, which
            // runs after onCreate, starts it.
            createCameraSource();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void createCameraSource() {
        TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        textRecognizer.setProcessor(new OcrDetectorProcessor(mGraphicOverlay, this));
        // Only a warning is logged here; the camera source is still built.
        if (!textRecognizer.isOperational()) {
            Log.w(TAG, "El reconocimiento de texto aún no está disponible");
        }
        // 1280x1024 is only a request. CameraSource picks the supported preview size closest to
        // it.
        mCameraSource = new CameraSource.Builder(this, textRecognizer)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_HANDLE_CAMERA_PERM) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
            // Started here directly, because onResume already ran while the source was still null.
            startCameraSource();
        } else {
            // Sin cámara no hay escaneo: se vuelve sin CAN.
            finish();
        }
    }

    private void startCameraSource() {
        // The source is null before the permission is granted and after a failed start, so
        // onResume does nothing then.
        if (mCameraSource == null) return;
        try {
            mPreview.start(mCameraSource, mGraphicOverlay);
        } catch (IOException e) {
            Log.e(TAG, "No se puede abrir la cámara", e);
            // The source is released and nulled after a failed start, so a later onResume does not
            // try again with it.
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreview.release();
    }

    /** Llamado por OcrDetectorProcessor (desde el hilo del detector) con la CAN y la línea del DNI. */
    @Override
    public void sendData(final String canNumber, String dniLine) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the CAN is returned; the DNI line is not used.
                setResult(RESULT_OK, new Intent().putExtra("EXTRA_CAN", canNumber));
                finish();
            }
        });
    }
}
