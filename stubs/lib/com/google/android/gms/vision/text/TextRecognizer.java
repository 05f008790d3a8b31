// Stand-in for the Mobile Vision text recognizer (play-services-vision, not served by any registry
// here). The reading itself is done by the engine the device provides (the field `engine`, set by
// the host); without one the recognizer is not operational and finds nothing, as on a device that
// has not got the recognition module yet.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class TextRecognizer extends Detector<TextBlock> {

    /** Reads the text blocks of a frame. */
    public interface Engine {
        SparseArray<TextBlock> read(Frame frame);
    }

    public static volatile Engine engine;

    private TextRecognizer() {
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        Engine e = engine;
        return e == null ? new SparseArray<>() : e.read(frame);
    }

    public boolean isOperational() {
        return engine != null;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
