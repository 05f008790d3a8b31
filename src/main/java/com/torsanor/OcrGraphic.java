/*
 * Draws one recognized TextBlock as a white outline with its text inside the overlay. The block's
 * camera-image coordinates are mapped to the view with translateX and translateY.
 */
package com.torsanor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.TextBlock;
import com.torsanor.camera.GraphicOverlay;

/**
 * Recuadro y texto de un bloque reconocido, dibujado sobre la vista previa.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {

    private static final int TEXT_COLOR = Color.WHITE;

    private final TextBlock mText;
    private final Paint mRectPaint = new Paint();
    private final Paint mTextPaint = new Paint();

    public OcrGraphic(GraphicOverlay<OcrGraphic> overlay, TextBlock text) {
        super(overlay);
        mText = text;

        mRectPaint.setColor(TEXT_COLOR);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextSize(54.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(mText.getBoundingBox());
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        // With the front camera, x is mirrored, so the translated left edge can end up to the
        // right of the right edge. min and max keep the rectangle well formed.
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mRectPaint);
        // The text is drawn with its baseline on the box's bottom-left corner.
        canvas.drawText(mText.getValue(), rect.left, rect.bottom, mTextPaint);
    }
}
