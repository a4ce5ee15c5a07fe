/*
 * Runs a timed camera scan. Camera frames go to TextRecognitionProcessor, its results go to
 * OcrScannerViewModel, and the fragment reacts to the view model's LiveData events by updating the
 * caption, pausing behind a snackbar, leaving the screen, or asking for a photo. The scan lasts
 * mScanTime milliseconds as tracked by mTimer; when the timer runs out, the view model is told to
 * stop extracting. For the photo step, the fragment shows TakePictureCredentialDialog as a child
 * and launches the camera app on accept. On a successful result it stores the picture path and
 * completes extraction, and the final data returns to the activity as a JSON string extra with
 * RESULT_OK.
 */
package elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import elvirio.flatocrextractor.R;
import elvirio.flatocrextractor.camera.CameraSource;
import elvirio.flatocrextractor.camera.CameraSourcePreview;
import elvirio.flatocrextractor.camera.GraphicOverlay;
import elvirio.flatocrextractor.components.ocr.TakePictureCredentialDialog;
import elvirio.flatocrextractor.components.ocr.TextRecognitionProcessor;
import elvirio.flatocrextractor.components.ocr.ViewAnimator;
import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.viewModel.OcrScannerViewModel;
import elvirio.flatocrextractor.utils.AndroidUtils;
import elvirio.flatocrextractor.utils.Timer;

import com.cynetor.camera.Camera;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.ml.common.FirebaseMLException;

import java.io.IOException;

public class OcrScannerFragment extends Fragment implements TakePictureCredentialDialog.TakePictureCredentialListener  {
    private static final String TAG = OcrScannerFragment.class.getName();
    /**
     * Scan length in milliseconds: 8000 to 20000 when passed in, 10000 otherwise.
     */
    private int mScanTime;

    private CameraSourcePreview mCameraSourcePreview;
    private CameraSource mCameraSource;
    private GraphicOverlay mGraphicOverlay;
    private TextView mCaptureFrameCaption;

    private TextRecognitionProcessor mTextRecognitionProcessor;
    private ViewAnimator mViewAnimator;
    private Timer mTimer;

    private OcrScannerViewModel mOcrScannerViewModel;
    private Camera mCamera;

    public static OcrScannerFragment newInstance() {
        return new OcrScannerFragment();
    }

    public static OcrScannerFragment newInstance(@IntRange(from = 8000, to = 20000) int scanningTime) {
        if(scanningTime < 8000 || scanningTime > 20000){
            throw new IllegalArgumentException("Scanning time cannot be less than 8 seconds or more than 20 seconds.");
        }

        Bundle args = new Bundle();
        args.putInt("elvirio.flatocrextractor.scan_time", scanningTime);
        OcrScannerFragment ocrScannerFragment = OcrScannerFragment.newInstance();
        ocrScannerFragment.setArguments(args);
        return ocrScannerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            mScanTime = arguments.getInt("elvirio.flatocrextractor.scan_time", 10000);
        }else{
            mScanTime = 10000;
        }

        mViewAnimator = new ViewAnimator();

        mOcrScannerViewModel = new ViewModelProvider(this).get(OcrScannerViewModel.class);
        mTextRecognitionProcessor = new TextRecognitionProcessor();

        // The timer ticks every 1000 ms. When it finishes, it asks the view model to stop
        // extraction, and onResume checks for the FINISHED state so the camera is not restarted
        // afterwards.
        mTimer = new Timer(mScanTime, 1000L){
            @Override
            public void onTimerFinish() {
                super.onTimerFinish();
                mOcrScannerViewModel.stopExtraction();
            }
        };

        // The final data arrives as a JSON string. It is handed back to the calling activity,
        // which is then finished.
        mOcrScannerViewModel.observeExtractionComplete().observe(this, (jsonString) -> {
            Intent intent = new Intent();
            intent.putExtra("elvirio.flatocrextractor.data", jsonString);
            requireActivity().setResult(Activity.RESULT_OK, intent);
            requireActivity().finish();
        });

        mOcrScannerViewModel.observeHalfExtractionComplete()
                .observe(this,  (message) -> {
                    // The timer, camera and overlay stop while the snackbar waits. Its action
                    // resumes extraction in the view model, then restarts the camera and the
                    // timer.
                    mTimer.stop();
                    Snackbar snackbar = AndroidUtils.createNoDismisableSnackbar(mCameraSourcePreview, message, Snackbar.LENGTH_INDEFINITE);
                    mCameraSource.stop();
                    mGraphicOverlay.clear();
                    snackbar.setAction(R.string.continue_scan, v -> {
                        mOcrScannerViewModel.continueExtraction();
                        startCameraSource();
                        mTimer.start();
                    });

                    snackbar.show();
                });

        mOcrScannerViewModel.observeUnidentifiedDocumentEvent()
                .observe(this,  (message) -> {
                    // Detaching the results listener stops further detection results from reaching
                    // the view model before the fragment is popped.
                    mTextRecognitionProcessor.setResultsDetectorListener(null);
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
                    requireActivity().getSupportFragmentManager().popBackStack();
                });

        mOcrScannerViewModel.observeDialogCreate()
                .observe(this,  (message) ->{
                    // The preview and the caption blink are stopped so that the dialog, and then
                    // the camera app, can take over.
                    mCameraSourcePreview.stop();
                    mCaptureFrameCaption.getAnimation().cancel();
                    mCaptureFrameCaption.setVisibility(View.GONE);
                    showPictureCredentialDialog();
                });

        mOcrScannerViewModel
                .observeOnDocumentTypeDetectedEvent()
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(String message) {
                        mCaptureFrameCaption.setText(message);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ocr, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mCameraSourcePreview = view.findViewById(R.id.preview);
        mGraphicOverlay = view.findViewById(R.id.graphics_overlay);
        mCaptureFrameCaption = view.findViewById(R.id.ocr_capture_frame_caption);

        // The camera permission and both storage permissions must all be granted before the camera
        // source is created. Otherwise they are requested with code 2.
        if (ContextCompat
                .checkSelfPermission(view.getContext(),
                        Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(view.getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(view.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED
        ) {
            createCameraSource();
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 2) {
            // Only the first result, the camera permission, decides the outcome. An empty result
            // array counts as denied, and the fragment is popped.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createCameraSource();
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A finished timer means the scan is over, so returning from the camera app or another
        // screen restarts neither the timer nor the camera.
        if(mTimer.getState() == Timer.TimerState.FINISHED){
            return;
        }

        mTimer.start();
        mViewAnimator.setBlinkAnimation(mCaptureFrameCaption);
        // startCameraSource does nothing until createCameraSource has built mCameraSource, for
        // example while permissions are still pending.
        startCameraSource();
    }

    @Override
    public void onPause() {
        super.onPause();
        mTimer.pause();
        if (mCameraSourcePreview != null) {
            mCameraSourcePreview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraSourcePreview != null) {
            // The preview, processor and camera source are released only here. onPause merely
            // stops the preview.
            mCameraSourcePreview.release();
        }

        if (mTextRecognitionProcessor != null) {
            mTextRecognitionProcessor.stop();
        }

        if (mCameraSource != null) {
            mCameraSource.release();
        }

        mTimer.cancel();
    }

    private void createCameraSource() {
        // The null check keeps the frame and detection callbacks from being wired twice when this
        // is reached from both onViewCreated and the permission result.
        if (mCameraSource == null) {
            mCameraSource = new CameraSource(getContext(), mGraphicOverlay);
            mCameraSource.setFacing(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
            addOnFrameReceivedCallback();
            addOnTextDetectionCallback();
        }
    }

    private void addOnTextDetectionCallback() {
        // Each detection result is forwarded to the view model. This closes the loop from camera
        // frame to the LiveData events observed in onCreate.
        mTextRecognitionProcessor.setResultsDetectorListener((detectedText ) -> {
            mOcrScannerViewModel.processDetectionResult(detectedText);
        });
    }

    private void addOnFrameReceivedCallback() {
        mCameraSource.setOnFrameReceivedCallback((data, frameMetadata, graphicOverlay) -> {
            try {
                mTextRecognitionProcessor.process(data, frameMetadata, graphicOverlay);
            } catch (FirebaseMLException e) {
                // the frame is dropped if recognition fails
            }
        });
    }

    private void startCameraSource() {
        if (mCameraSource != null) {
            try {
                // On IOException the camera source is released and cleared, so a later
                // createCameraSource builds a fresh one, and the screen is popped.
                mCameraSourcePreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Toast.makeText(getActivity(),
                        R.string.ocr_camera_preview_error_message, Toast.LENGTH_LONG).show();
                mCameraSource.release();
                mCameraSource = null;
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    private void showPictureCredentialDialog(){
        FragmentManager fragmentManager = getChildFragmentManager();
        DialogFragment dialog = new TakePictureCredentialDialog();
        // The child fragment manager makes this fragment the dialog's parent, which the dialog
        // casts to its listener.
        dialog.show(fragmentManager, "");
    }

    /*CREDENTIAL_TAKE_PICTURE_CALLBACK*/
    @Override
    public void onDialogPositiveClick() {
        // A new Camera helper is created on each accept and launches the photo intent from the
        // activity.
        mCamera = new Camera(requireActivity(), getContext());
        mCamera.dispatchTakePictureIntent();
    }

    @Override
    public void onDialogNegativeClick() {
        // Cancelling shows the dialog again, so the user cannot leave this step through the dialog
        // without accepting.
        showPictureCredentialDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mCamera is set only in onDialogPositiveClick, and its path is stored before extraction
        // completes. When the camera app returns no photo, the dialog is shown again.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            mOcrScannerViewModel.addExtraData(Field.CREDENTIAL_IMAGE_PATH.name(), mCamera.getPath());
            mOcrScannerViewModel.completedExtraction();
        }else if(requestCode == 1){
            showPictureCredentialDialog();
        }
    }
}
