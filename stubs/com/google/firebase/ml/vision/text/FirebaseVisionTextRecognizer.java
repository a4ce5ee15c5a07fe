package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Firebase ML Vision's on-device text recognizer: it reads a frame's bytes as UTF-8
 * text instead of pixels, and answers on the main thread.
 */
public class FirebaseVisionTextRecognizer implements Closeable {

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        String text = new String(image.getBytes(), StandardCharsets.UTF_8);
        return Tasks.call(() -> new FirebaseVisionText(text));
    }

    /**
     * Does nothing here, while Firebase ML Vision's recognizer frees its resources.
     */
    @Override
    public void close() throws IOException {
    }
}
