/*
 * Draws an audio waveform as a row of thin vertical bars, split at a progress point between two
 * paints. updateVisualizer supplies packed 5-bit samples and updatePlayerPercent moves the
 * boundary; both only store state and call invalidate. onDraw renders from that state using width
 * and height captured in onLayout, so nothing is drawn before the first layout.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class PlayerVisualizerView extends View {
    public static final int VISUALIZER_HEIGHT = 28;

    private byte[] bytes;
    private float denseness;

    private final Paint playedStatePainting = new Paint();
    private final Paint notPlayedStatePainting = new Paint();

    private int width;
    private int height;

    public PlayerVisualizerView(Context context) {
        super(context);
        init();
    }

    public PlayerVisualizerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bytes = null;
        playedStatePainting.setStrokeWidth(1f);
        playedStatePainting.setAntiAlias(true);
        playedStatePainting.setColor(ContextCompat.getColor(getContext(), R.color.blue));
        notPlayedStatePainting.setStrokeWidth(1f);
        notPlayedStatePainting.setAntiAlias(true);
        notPlayedStatePainting.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    /**
     * Converts dp to pixels, rounding up; with density 2, dp(3) is 6 and dp(2) is 4.
     */
    public int dp(float value) {
        if (value == 0) {
            return 0;
        } else {
            return (int) Math.ceil(getContext().getResources().getDisplayMetrics().density * value);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || width == 0) {
            return;
        }
        // Bars are spaced dp(3) apart; the division is integer, so with width 300 px and dp(3)=6
        // there are 50 bars.
        float totalBarsCount = width / dp(3);
        if (totalBarsCount <= 0.1f) {
            return;
        }
        byte value;
        // Every 5 bits form one sample, so 10 bytes give 16 samples.
        int samplesCount = (bytes.length * 8 / 5);
        float samplesPerBar = samplesCount / totalBarsCount;
        float barCounter = 0;
        int nextBarNum = 0;

        int y = (height - dp(VISUALIZER_HEIGHT)) / 2;
        int barNum = 0;
        int lastBarNum;
        int drawBarCount;

        for (int a = 0; a < samplesCount; a++) {
            if (a != nextBarNum) {
                continue;
            }
            drawBarCount = 0;
            lastBarNum = nextBarNum;
            // Spreads samples across bars: with 16 samples and 50 bars, samplesPerBar is 0.32, so
            // sample 0 advances barCounter through 0.32, 0.64, 0.96 and 1.28 and is drawn as 4
            // bars. With more samples than bars, samples that no bar lands on are skipped by the
            // continue above.
            while (lastBarNum == nextBarNum) {
                barCounter += samplesPerBar;
                nextBarNum = (int) barCounter;
                drawBarCount++;
            }

            // Cada muestra ocupa 5 bits y puede repartirse entre dos bytes consecutivos
            int bitPointer = a * 5;
            int byteNum = bitPointer / 8;
            int byteBitOffset = bitPointer - byteNum * 8;
            int currentByteCount = 8 - byteBitOffset;
            int nextByteRest = 5 - currentByteCount;
            // The mask (2 << (n - 1)) - 1 equals 2^n - 1 and also drops sign bits from the shift.
            // For a = 1 the offset is 5, so 3 bits come from bytes[0] and, after shifting left by
            // 2, the low 2 bits come from bytes[1].
            value = (byte) ((bytes[byteNum] >> byteBitOffset) & ((2 << (Math.min(5, currentByteCount) - 1)) - 1));
            if (nextByteRest > 0) {
                value <<= nextByteRest;
                value |= bytes[byteNum + 1] & ((2 << (nextByteRest - 1)) - 1);
            }
            for (int b = 0; b < drawBarCount; b++) {
                int x = barNum * dp(3);
                float left = x;
                // A value of 31 gives the full height of dp(28); 0 is raised to 1 so an all-zero
                // sample still gets a thin bar.
                float top = y + dp(VISUALIZER_HEIGHT - Math.max(1, VISUALIZER_HEIGHT * value / 31.0f));
                float right = x + dp(2);
                float bottom = y + dp(VISUALIZER_HEIGHT);
                if (left < denseness && x + dp(2) < denseness) {
                    canvas.drawRect(left, top, right, bottom, notPlayedStatePainting);
                } else {
                    canvas.drawRect(left, top, right, bottom, playedStatePainting);
                    // Any bar whose left edge lies before denseness ends up in
                    // notPlayedStatePainting, including one straddling the boundary; bars at or
                    // past it stay in playedStatePainting.
                    if (left < denseness) {
                        canvas.drawRect(left, top, right, bottom, notPlayedStatePainting);
                    }
                }
                barNum++;
            }
        }
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    public void updatePlayerPercent(float percent) {
        // percent is a fraction of the width: 0.5 with width 300 gives 150, and results outside 0
        // to width are clamped.
        int progress = (int) Math.ceil(width * percent);
        denseness = progress;
        if (denseness < 0) {
            denseness = 0;
        } else if (denseness > width) {
            denseness = width;
        }
        invalidate();
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }
}
