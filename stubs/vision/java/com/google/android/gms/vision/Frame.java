// Stand-in for Google Play services Mobile Vision (com.google.android.gms.vision), which no
// served package provides: only the members this project calls.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * An image for a detector: NV21 data whose first width * height bytes are the luminance plane.
 */
public class Frame {
    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * The image data as given; detectors read its first width * height bytes as grey levels.
     */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;
        private int rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * Ignores format and checks nothing, whereas Mobile Vision throws IllegalArgumentException
         * for a format other than NV16, NV21 or YV12.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        /**
         * Returns a frame even without image data, where Mobile Vision throws
         * IllegalStateException.
         */
        public Frame build() {
            return frame;
        }
    }
}
