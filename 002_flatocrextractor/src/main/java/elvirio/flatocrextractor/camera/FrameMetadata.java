/*
 * An immutable value sent with every frame, so the recognizer knows the buffer's width, height and
 * rotation; CameraSource makes one per preview and reuses it.
 */
package elvirio.flatocrextractor.camera;

/**
 * Size and rotation of a preview frame, rotation as 0 to 3 quarter turns.
 */
public class FrameMetadata {
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.mWidth = width;
        this.mHeight = height;
        this.mRotation = rotation;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getRotation() {
        return mRotation;
    }
}
