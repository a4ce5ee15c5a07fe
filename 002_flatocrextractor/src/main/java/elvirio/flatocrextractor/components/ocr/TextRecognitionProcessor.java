/*
 * Wraps the on-device ML Kit text recognizer. process describes each camera buffer by its size and
 * rotation and submits it. On success it writes the recognized blocks to the overlay and passes
 * the whole result to the listener. Recognition is asynchronous, so process returns before any
 * text is known and results can arrive after later frames were sent. stop closes the recognizer.
 */
package elvirio.flatocrextractor.components.ocr;

import android.text.TextUtils;
import android.util.Log;

import elvirio.flatocrextractor.camera.FrameMetadata;
import elvirio.flatocrextractor.camera.GraphicOverlay;

import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the on-device text recognizer on camera frames, shows each result on the overlay and hands
 * it to the ResultsDetectorListener.
 */
public class TextRecognitionProcessor {
    private static final String TAG = TextRecognitionProcessor.class.getName();

    private final FirebaseVisionTextRecognizer mDetector;
    private ResultsDetectorListener mResultsDetectorListener;

    public TextRecognitionProcessor() {
        // One recognizer is held for the processor's lifetime and closed by stop.
        mDetector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
    }

    public void setResultsDetectorListener(ResultsDetectorListener resultsDetectorListener) {
        this.mResultsDetectorListener = resultsDetectorListener;
    }

    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws FirebaseMLException {
        // The buffer is declared NV21 at the preview's width and height. The rotation is
        // FrameMetadata's 0 to 3 quarter-turn value, which matches the builder's ROTATION_0 to
        // ROTATION_270 constants.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .setRotation(frameMetadata.getRotation())
                .build();

        mDetector.processImage(FirebaseVisionImage.fromByteBuffer(data, metadata))
                .addOnSuccessListener(visionText -> {
                    // Blocks are joined with a blank line between them, e.g. blocks A and B show
                    // as A, an empty line, then B; with no blocks the overlay is emptied.
                    List<String> blocks = new ArrayList<>();
                    for (FirebaseVisionText.TextBlock textBlock : visionText.getTextBlocks()) {
                        blocks.add(textBlock.getText());
                    }
                    graphicOverlay.setText(TextUtils.join("\n\n", blocks));
                    // The listener is read when the result arrives, not when the frame was sent,
                    // so a listener cleared in between gets nothing.
                    if (mResultsDetectorListener != null) {
                        mResultsDetectorListener.onResultsDetected(visionText);
                    }
                })
                .addOnFailureListener(e -> Log.w(TAG, "Text detection failed.", e));
    }

    public void stop() {
        try {
            // Closing can throw IOException; it is logged here, so callers of stop need not handle
            // it.
            mDetector.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while trying to close the text detector.", e);
        }
    }

    public interface ResultsDetectorListener {
        void onResultsDetected(FirebaseVisionText visionText);
    }
}
