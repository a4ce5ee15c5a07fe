package com.google.firebase.ml.vision.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for Firebase ML Vision's image: a copy of a frame's bytes.
 */
public class FirebaseVisionImage {
    private final byte[] mBytes;

    private FirebaseVisionImage(byte[] bytes) {
        this.mBytes = bytes;
    }

    /**
     * Ignores the metadata, which Firebase ML Vision uses to read the pixels.
     */
    public static FirebaseVisionImage fromByteBuffer(ByteBuffer byteBuffer, FirebaseVisionImageMetadata metadata) {
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.duplicate().get(bytes);
        return new FirebaseVisionImage(bytes);
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
