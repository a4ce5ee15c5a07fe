/*
 * Hosts a SurfaceView and joins two events that can arrive in either order. start opens the camera
 * at once and records the request, while the surface callback records that the surface exists.
 * startIfReady runs from both sides and attaches the preview only when both hold. Clearing
 * mStartRequested after attaching keeps a surface created again later from starting a second
 * preview. Failures in start reach the caller; failures from the surface callback are only logged.
 */
package elvirio.flatocrextractor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView. The camera opens on start; the preview begins
 * once the surface exists.
 */
public class CameraSourcePreview extends FrameLayout {
    private static final String TAG = CameraSourcePreview.class.getName();

    private final SurfaceView mSurfaceView;
    private CameraSource mCameraSource;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay graphicOverlay) throws IOException {
        mCameraSource = cameraSource;
        // If opening throws, mStartRequested stays false, so a later surface creation starts
        // nothing.
        mCameraSource.start();
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        // Clearing the request first means a surface created after stop won't start a preview on a
        // stopped camera.
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // After release, start must be given a source again; until then stop does nothing.
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.startPreview(mSurfaceView.getHolder());
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start the camera preview.", e);
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // Only the flag is reset; the camera keeps running until stop, and the next
            // surfaceCreated attaches only if a start is still pending.
            mSurfaceAvailable = false;
        }
    }
}
