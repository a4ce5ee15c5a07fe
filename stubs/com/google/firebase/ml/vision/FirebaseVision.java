package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

/**
 * Stand-in for Firebase ML Vision's entry point (not served; its recognizer runs in Google Play
 * services on a device).
 */
public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    /**
     * Gives a recognizer that decodes bytes as text, not one that reads pixels as Firebase ML
     * Vision's does.
     */
    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
