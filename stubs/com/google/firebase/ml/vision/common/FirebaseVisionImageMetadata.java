package com.google.firebase.ml.vision.common;

/**
 * Stand-in for Firebase ML Vision's frame description. The stand-in recognizer reads no pixels,
 * so it keeps none of it.
 */
public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = 17;

    /**
     * The setters ignore their arguments and build keeps nothing, unlike Firebase ML Vision's
     * builder.
     */
    public static class Builder {

        public Builder setFormat(int format) {
            return this;
        }

        public Builder setWidth(int width) {
            return this;
        }

        public Builder setHeight(int height) {
            return this;
        }

        public Builder setRotation(int rotation) {
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata();
        }
    }
}
