/*
 * Checks the Camera helper under Robolectric. When an app answers the image-capture intent,
 * dispatchTakePictureIntent creates the photo file in the activity's external Pictures folder and
 * deletePhoto removes it. When no app answers, no path is set and no activity is started. Each
 * test gets a fresh activity from the field initializers and a cleared FileProvider cache from the
 * @Before method.
 */
package com.cynetor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Camera camera = new Camera(activity, activity);

    /** FileProvider keeps its roots in a static cache, while each test has its own files folder. */
    @Before
    public void clearFileProviderRoots() throws Exception {
        // The field is private, so reflection reaches it; clearing the map makes FileProvider
        // resolve its roots again against this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void photoFileIsNamedThenDeleted() {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.CaptureActivity";
        // This resolver is what lets the capture intent find an activity; the second test leaves
        // it out.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // Before any capture the path is the empty string, not null.
        assertEquals("", camera.getPath());

        camera.dispatchTakePictureIntent();
        File photo = new File(camera.getPath());
        assertTrue(photo.isFile());
        // The photo must sit directly in the app's external Pictures folder.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());

        camera.deletePhoto();
        assertFalse(photo.exists());
    }

    @Test
    public void noCameraAppTakesNoPhoto() {
        // No resolver is registered here, so the package manager finds nothing for the capture
        // intent.
        camera.dispatchTakePictureIntent();
        assertEquals("", camera.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
