/*
 * Drives the whole scan through OcrStepsActivity under Robolectric. A Camera shadow records the
 * camera the app opens. Helpers register a camera of a chosen facing, grant permissions, fake
 * surface creation and feed text frames through the preview callback. Idling or advancing the main
 * looper runs recognition results and the scan timer. The tests cover start-up failures, both scan
 * halves, the credential photo dialog and its capture result, and how the timer pauses and runs
 * out.
 */
package elvirio.flatocrextractor.modules.ocrSteps;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import elvirio.flatocrextractor.R;
import elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.view.OcrScannerFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OcrStepsActivityTest.LastCameraShadow.class)
public class OcrStepsActivityTest {
    /**
     * Text frames: a gas bill to be detected, an address block, and a credential header.
     */
    private static final String GAS_BILL = "MEXICANA DE GAS\nENGIE";
    private static final String ADDRESS = "JUAN PEREZ LOPEZ\nPASEO DE LOS OLIVOS 12\nCOL. CENTRO\nC.P. 77500 CANCUN\nTOTAL $350";
    private static final String CREDENTIAL = "INSTITUTO NACIONAL ELECTORAL\nCREDENCIAL PARA VOTAR";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<OcrStepsActivity> controller;
    private OcrStepsActivity activity;

    /** Keeps the camera that the app opened, so that a test can hand it frames. */
    @Implements(Camera.class)
    public static class LastCameraShadow extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances; setUp clears it so a camera
         * from an earlier test is never handed frames.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to the stock shadow and only records the result, so the camera behaves as
            // usual.
            last = ShadowCamera.open(cameraId);
            return last;
        }
    }

    /** FileProvider keeps its roots in a static cache, while each test has its own files folder. */
    @Before
    public void setUp() throws Exception {
        LastCameraShadow.last = null;
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void start(int facing, boolean granted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Only camera id 0 exists, with the given facing; FRONT leaves the scanner with no back
        // camera.
        ShadowCamera.addCameraInfo(0, info);
        if (granted) {
            // Without the grant the scanner requests the camera permission when it starts.
            shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        }
        // setup runs the lifecycle through resume, which adds the scanner fragment.
        controller = Robolectric.buildActivity(OcrStepsActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void startScanning() {
        start(Camera.CameraInfo.CAMERA_FACING_BACK, true);
        // The preview's first child is the SurfaceView that CameraSourcePreview adds; the fake
        // holder creates no surface by itself, so surfaceCreated is called here to start the
        // preview.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private void completeFirstHalf() {
        startScanning();
        // The gas frame starts the extractor; the address takes two frames because one alone
        // reports nothing.
        frame(GAS_BILL);
        frame(ADDRESS);
        frame(ADDRESS);
    }

    private void reachCredentialDialog() {
        completeFirstHalf();
        // The snackbar action continues to the credential half.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        frame(CREDENTIAL);
    }

    private void frame(String text) {
        // The bytes go straight to the preview callback as a frame; idling delivers the
        // recognition result.
        shadowOf(LastCameraShadow.last).invokePreviewCallback(text.getBytes(StandardCharsets.UTF_8));
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsScannerAndPreviewsBackCamera() {
        startScanning();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof OcrScannerFragment);
        assertTrue(activity.findViewById(R.id.graphics_overlay).isShown());
        assertTrue(activity.findViewById(R.id.ocr_capture_frame_caption).isShown());
        assertTrue(shadowOf(LastCameraShadow.last).isPreviewing());
    }

    @Test
    public void deniedPermissionClosesScanner() {
        start(Camera.CameraInfo.CAMERA_FACING_BACK, false);
        // The first permission requested is CAMERA.
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial makes the scanner show a toast and pop itself, which empties the back stack and
        // finishes the activity.
        activity.getSupportFragmentManager().getFragments().get(0)
                .onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noBackCameraClosesScanner() {
        // With only a front camera, CameraSource.start throws, and the scanner shows the preview
        // error and closes.
        start(Camera.CameraInfo.CAMERA_FACING_FRONT, true);
        assertEquals(app.getString(R.string.ocr_camera_preview_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frameIsShownAndCaptionNamesDocument() {
        startScanning();
        // Two blocks: the overlay shows them joined by a blank line, and the GAS detection sets
        // the caption.
        frame("TOTAL A PAGAR\n\n" + GAS_BILL);
        assertEquals("TOTAL A PAGAR\n\n" + GAS_BILL, text(R.id.graphics_overlay));
        assertEquals(app.getString(R.string.ocr_document_detected, "GAS"), text(R.id.ocr_capture_frame_caption));
    }

    @Test
    public void addressCompletesFirstHalfAndContinueResumes() {
        completeFirstHalf();
        Camera firstCamera = LastCameraShadow.last;
        // Completing the bill half releases the camera and clears the overlay.
        assertTrue(shadowOf(firstCamera).isReleased());
        assertEquals("", text(R.id.graphics_overlay));
        assertEquals(app.getString(R.string.ocr_scan_credential), text(com.google.android.material.R.id.snackbar_text));
        // While the credential snackbar waits, no scan time runs: 20 seconds pass without closing.
        idleFor(20000);
        assertFalse(activity.isFinishing());

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        // Continuing opens a new camera and a fresh scan; with no credential seen, it closes
        // within 10 seconds.
        assertNotSame(firstCamera, LastCameraShadow.last);
        assertTrue(shadowOf(LastCameraShadow.last).isPreviewing());
        idleFor(10000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void credentialPhotoReturnsResultAsJson() throws Exception {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.CaptureActivity";
        // A capture app must resolve, or no capture intent would start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        reachCredentialDialog();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button replaces this dialog with a new one shown at once.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 marks the photo capture; OcrStepsActivity forwards its result to the
        // fragment.
        assertEquals(1, capture.requestCode);
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file is shared through the app's FileProvider authority.
        assertEquals("elvirio.flatocrextractor.fileprovider", photo.getAuthority());

        // A cancelled capture neither finishes nor sets a result; the dialog is offered again.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(activity.isFinishing());
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(again, retry);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        // A successful capture sets the result: a JSON string extra with the first half's address
        // and the path of a photo file that exists.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject data = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("elvirio.flatocrextractor.data"));
        assertEquals("JUAN PEREZ LOPEZ PASEO DE LOS OLIVOS 12 COL. CENTRO C.P. 77500 CANCUN ", data.getString("ADDRESS"));
        assertTrue(new File(data.getString("CREDENTIAL_IMAGE_PATH")).isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timerRunningOutDuringExtractionCompletesFirstHalf() {
        startScanning();
        frame(GAS_BILL);
        // Just past the scan time, with only the gas frame seen, the running extractor is stopped
        // and its report still completes the first half.
        idleFor(10100);
        assertEquals(app.getString(R.string.ocr_scan_credential), text(com.google.android.material.R.id.snackbar_text));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void timerPausesWithScannerAndOutWithNoDocumentClosesIt() {
        startScanning();
        // 6000 ms run, then 10000 ms paused don't count; 3000 more still leave time, and another
        // 500 end the scan with the unidentified-document toast.
        idleFor(6000);
        controller.pause();
        idleFor(10000);
        controller.resume();
        idleFor(3000);
        assertFalse(activity.isFinishing());
        idleFor(500);
        assertEquals(app.getString(R.string.ocr_unidentified_document), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timerOutDuringCredentialDialogRestartsNothing() {
        reachCredentialDialog();
        // The time runs out while the dialog waits, and a pause and resume afterwards don't reopen
        // the camera.
        idleFor(10100);
        controller.pause().resume();
        idle();
        assertTrue(shadowOf(LastCameraShadow.last).isReleased());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newInstanceScansFor8To20Seconds() {
        // 5000 and 20001 ms are rejected while 8000 is accepted.
        assertThrows(IllegalArgumentException.class, () -> OcrScannerFragment.newInstance(5000));
        assertThrows(IllegalArgumentException.class, () -> OcrScannerFragment.newInstance(20001));
        // A plain FragmentActivity host shows the scanner times out on its own, outside
        // OcrStepsActivity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, OcrScannerFragment.newInstance(8000)).commitNow();
        // No toast just before 8000 ms; the time-out toast appears just after.
        idleFor(7900);
        assertNull(ShadowToast.getTextOfLatestToast());
        idleFor(200);
        assertEquals(app.getString(R.string.ocr_unidentified_document), ShadowToast.getTextOfLatestToast());
    }
}
