package com.torsanor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Capa sobre la vista previa de la cámara en la que se dibujan los gráficos de lo detectado.
 * Pasa las coordenadas de la imagen de la cámara a las de la vista (escala y, con la cámara
 * frontal, espejo). Se puede usar desde el hilo del detector.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

	private final Object mLock = new Object();
	private int mPreviewWidth;
	private int mPreviewHeight;
	private int mFacing = CameraSource.CAMERA_FACING_BACK;
	private float mWidthScaleFactor = 1.0f;
	private float mHeightScaleFactor = 1.0f;
	private final List<T> mGraphics = new ArrayList<>();

	/** Un elemento dibujado en la capa. */
	public static abstract class Graphic {
		private final GraphicOverlay<?> mOverlay;

		public Graphic(GraphicOverlay<?> overlay) {
			mOverlay = overlay;
		}

		public abstract void draw(Canvas canvas);

		/** Pasa una x de la imagen de la cámara a la vista. */
		public float translateX(float x) {
			float scaled = x * mOverlay.mWidthScaleFactor;
			return mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT ? mOverlay.getWidth() - scaled : scaled;
		}

		/** Pasa una y de la imagen de la cámara a la vista. */
		public float translateY(float y) {
			return y * mOverlay.mHeightScaleFactor;
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clear() {
		synchronized (mLock) {
			mGraphics.clear();
		}
		postInvalidate();
	}

	public void add(T graphic) {
		synchronized (mLock) {
			mGraphics.add(graphic);
		}
		postInvalidate();
	}

	/** Tamaño de la imagen de la cámara (ya girado como se ve) y cámara en uso. */
	public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
		synchronized (mLock) {
			mPreviewWidth = previewWidth;
			mPreviewHeight = previewHeight;
			mFacing = facing;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (mLock) {
			if (mPreviewWidth != 0 && mPreviewHeight != 0) {
				mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
				mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
			}
			for (T graphic : mGraphics) {
				graphic.draw(canvas);
			}
		}
	}
}
