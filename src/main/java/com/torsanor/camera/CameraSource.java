/*
 * Opens the first camera facing the requested way and sets an NV21 preview at the supported size
 * closest to the request. It shows the preview on a SurfaceHolder and hands each frame to the
 * detector on a single worker thread. start and stop are synchronized and can alternate; release
 * also shuts down the worker and the detector, after which the source cannot be reused.
 */
package com.torsanor.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abre la cámara, muestra su imagen en una superficie y pasa cada fotograma al detector en un
 * hilo aparte. Mientras el detector trabaja, los fotogramas que llegan se descartan.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

	public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

	private final Detector<?> mDetector;
	private int mFacing = CAMERA_FACING_BACK;
	/**
	 * These defaults apply when the builder is not given a size.
	 */
	private int mRequestedWidth = 1024;
	private int mRequestedHeight = 768;

	private Camera mCamera;
	private Size mPreviewSize;
	private final ExecutorService mProcessor = Executors.newSingleThreadExecutor();
	private final AtomicBoolean mBusy = new AtomicBoolean();

	private CameraSource(Detector<?> detector) {
		mDetector = detector;
	}

	public static class Builder {
		private final CameraSource mSource;

		public Builder(Context context, Detector<?> detector) {
			mSource = new CameraSource(detector);
		}

		public Builder setFacing(int facing) {
			mSource.mFacing = facing;
			return this;
		}

		public Builder setRequestedPreviewSize(int width, int height) {
			mSource.mRequestedWidth = width;
			mSource.mRequestedHeight = height;
			return this;
		}

		public CameraSource build() {
			return mSource;
		}
	}

	/** Abre la cámara pedida y empieza la vista previa sobre la superficie. */
	public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
		// If the camera is already open, it returns without opening it again.
		if (mCamera != null) return this;

		int id = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The id < 0 test ends the loop at the first camera that faces the requested way.
		for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == mFacing) id = i;
		}
		if (id < 0) throw new IOException("No se encuentra la cámara pedida");

		Camera camera = Camera.open(id);
		try {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
		parameters.setPreviewSize(size.width, size.height);
		parameters.setPreviewFormat(ImageFormat.NV21);
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		camera.setParameters(parameters);
		mPreviewSize = new Size(size.width, size.height);

		camera.setPreviewDisplay(holder);
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera cam) {
				// compareAndSet claims the single worker slot. If a frame is still being
				// processed, this one is dropped.
				if (data == null || !mBusy.compareAndSet(false, true)) return;
				final Frame frame = new Frame.Builder()
						.setImageData(ByteBuffer.wrap(data), mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.NV21)
						.build();
				mProcessor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							mDetector.receiveFrame(frame);
						} finally {
							// Cleared in finally so that a detector exception does not block all
							// later frames.
							mBusy.set(false);
						}
					}
				});
			}
		});
		camera.startPreview();
		mCamera = camera;
		return this;
		} finally {
			// If any step threw before mCamera was assigned, the opened camera is released here.
			// On success mCamera equals camera, so the camera stays open.
			if (mCamera != camera) camera.release();
		}
	}

	/** El tamaño de vista previa más parecido al pedido. */
	private Camera.Size closestSize(List<Camera.Size> sizes) {
		Camera.Size best = sizes.get(0);
		for (Camera.Size s : sizes) {
			// For example, with 1280x1024 requested, 1280x960 scores 64 and 1280x720 scores 304,
			// so 1280x960 wins. Because the test is strict, ties keep the earlier size. An empty
			// list throws at get(0).
			int diff = Math.abs(s.width - mRequestedWidth) + Math.abs(s.height - mRequestedHeight);
			if (diff < Math.abs(best.width - mRequestedWidth) + Math.abs(best.height - mRequestedHeight)) best = s;
		}
		return best;
	}

	/** Para la vista previa y cierra la cámara; se puede volver a empezar con start. */
	public synchronized void stop() {
		if (mCamera == null) return;
		// The callback is removed before stopping, so no further frames reach the detector.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/** Para la cámara y libera el detector y el hilo de proceso. */
	public void release() {
		stop();
		// The worker accepts no new frames but finishes a frame already handed to it.
		mProcessor.shutdown();
		mDetector.release();
	}

	public Size getPreviewSize() {
		return mPreviewSize;
	}

	public int getCameraFacing() {
		return mFacing;
	}
}
