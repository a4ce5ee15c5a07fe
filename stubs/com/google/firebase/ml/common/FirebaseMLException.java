package com.google.firebase.ml.common;

/**
 * Stand-in for Firebase ML's exception (Firebase ML Vision is not served): the error of a
 * recognition.
 */
public class FirebaseMLException extends Exception {
}
