/*
 * Wraps the deprecated android.hardware.Camera. start opens the first camera whose facing matches
 * and turns its display orientation to match the screen. startPreview then attaches a
 * SurfaceHolder and forwards every preview frame, with one shared FrameMetadata, to the callback.
 * Calls must go start, then startPreview; stop releases the camera so a later start opens it
 * again. The methods touching mCamera are synchronized on the instance.
 */
package elvirio.flatocrextractor.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens the device camera of the chosen facing and hands each preview frame, with its metadata, to
 * the OnFrameReceivedCallback.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private final Context mContext;
    private final GraphicOverlay mGraphicOverlay;
    /**
     * Defaults to the back camera; setFacing only matters on the next start that actually opens a
     * camera.
     */
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private OnFrameReceivedCallback mOnFrameReceivedCallback;
    private Camera mCamera;
    /**
     * Quarter turns, 0 to 3, set when the camera opens and copied into every frame's metadata.
     */
    private int mRotation;

    public CameraSource(Context context, GraphicOverlay graphicOverlay) {
        this.mContext = context;
        this.mGraphicOverlay = graphicOverlay;
    }

    public void setFacing(int facing) {
        this.mFacing = facing;
    }

    public void setOnFrameReceivedCallback(OnFrameReceivedCallback onFrameReceivedCallback) {
        this.mOnFrameReceivedCallback = onFrameReceivedCallback;
    }

    /**
     * Opens the camera of the facing set.
     *
     * @throws IOException if the device has no camera of that facing or it can't be opened
     */
    public synchronized void start() throws IOException {
        // Already open: a second start does nothing and keeps the current camera even if the
        // facing changed since.
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first camera of the wanted facing is used; the same CameraInfo object is
        // refilled for each id.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                try {
                    mCamera = Camera.open(id);
                } catch (RuntimeException e) {
                    throw new IOException("The camera could not be opened.", e);
                }
                setRotation(info);
                return;
            }
        }
        // Reached when no id matches, including a device with no cameras; mCamera stays null.
        throw new IOException("No camera with facing " + mFacing + ".");
    }

    /**
     * Shows the preview of the opened camera on the holder's surface and starts delivering frames.
     */
    public synchronized void startPreview(SurfaceHolder holder) throws IOException {
        // Precondition: start must have opened a camera, since mCamera is used here without a
        // check.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        // Built once per preview and shared by every frame, so a later rotation or preview size
        // change is not seen until startPreview runs again.
        FrameMetadata frameMetadata = new FrameMetadata(size.width, size.height, mRotation);
        mCamera.setPreviewDisplay(holder);
        // The listener is read for each frame, so setting or clearing it takes effect without
        // restarting the preview.
        mCamera.setPreviewCallback((data, camera) -> {
            if (mOnFrameReceivedCallback != null) {
                mOnFrameReceivedCallback.onFrameReceived(ByteBuffer.wrap(data), frameMetadata, mGraphicOverlay);
            }
        });
        mCamera.startPreview();
    }

    public synchronized void stop() {
        if (mCamera != null) {
            // The callback is removed and the preview stopped before release; nulling mCamera lets
            // a later start open the camera again.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void release() {
        stop();
        // Unlike stop, this also drops the listener, so frames after a new start reach nobody
        // until one is set again.
        mOnFrameReceivedCallback = null;
    }

    /**
     * Turns the preview with the display, and keeps the frames' rotation for the recognizer.
     */
    private void setRotation(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Display rotation constants 0 to 3 times 90 give degrees, e.g. ROTATION_90 is 1, so 90.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int angle;
        int displayAngle;
        // Back camera, sensor orientation 90, display at 90: angle = (90 - 90 + 360) % 360 = 0.
        // Front camera, orientation 270, display at 0: angle = 270 and displayAngle = (360 - 270)
        // % 360 = 90, which offsets the mirrored front preview.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Orientation and degrees are multiples of 90, so this is exactly 0 to 3 quarter turns.
        mRotation = angle / 90;
        mCamera.setDisplayOrientation(displayAngle);
    }

    public interface OnFrameReceivedCallback {
        void onFrameReceived(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);
    }
}
