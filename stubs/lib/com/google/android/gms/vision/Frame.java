// Stand-in for the Mobile Vision frame (play-services-vision, not served by any registry here):
// one camera image (NV21: the first width*height bytes are the grey image).
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private ByteBuffer data;

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
