package com.torsanor.host;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's back camera with the virtual DNIe held before it, and the text recognition that
 * reads its frames. While previewing, the camera gives a frame every 500 ms (on the main looper):
 * a plain image whose grey bytes are the lines printed on the card's front; the recognition
 * (installed as the recognizer's engine) gives one text block per line.
 */
@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class CardCamera extends ShadowCamera {

    private static volatile String text = "";
    private static final AtomicInteger framesRead = new AtomicInteger();
    private boolean ticking;

    /** Holds the card's front before the back camera; with the CAN covered, its digits don't show. */
    public static void hold(VirtualDnie card, boolean canVisible) {
        Properties c = card.citizen;
        text = "ESPAÑA\nDOCUMENTO NACIONAL DE IDENTIDAD\nDNI " + c.getProperty("nif")
                + "\nAPELLIDOS\n" + c.getProperty("surname1") + "\n" + c.getProperty("surname2")
                + "\nNOMBRE\n" + c.getProperty("name") + (canVisible ? "\n" + c.getProperty("can") : "");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        TextRecognizer.engine = CardCamera::read;
        framesRead.set(0);
    }

    /** Frames the recognition has read since the card was held up. */
    public static int framesRead() {
        return framesRead.get();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (!ticking) {
            ticking = true;
            tick();
        }
    }

    private void tick() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isPreviewing() || isReleased()) {
                ticking = false;
                return;
            }
            Camera.Size size = getParameters().getPreviewSize();
            byte[] image = new byte[size.width * size.height * 3 / 2];
            byte[] printed = text.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(printed, 0, image, 0, Math.min(printed.length, size.width * size.height));
            invokePreviewCallback(image);
            tick();
        }, 500);
    }

    private static SparseArray<TextBlock> read(Frame frame) {
        ByteBuffer grey = frame.getGrayscaleImageData();
        int end = 0;
        while (end < grey.limit() && grey.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end];
        grey.get(0, bytes);
        SparseArray<TextBlock> blocks = new SparseArray<>();
        if (end > 0) {
            String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
            for (int i = 0; i < lines.length; i++) {
                blocks.put(i, new TextBlock(lines[i], new Rect(40, 40 + 60 * i, 40 + 30 * lines[i].length(), 90 + 60 * i)));
            }
        }
        framesRead.incrementAndGet();
        return blocks;
    }
}
