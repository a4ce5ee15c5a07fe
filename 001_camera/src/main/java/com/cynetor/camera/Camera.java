/*
 * Launches the system camera app to save a full-size photo into a file made by OperationCamera,
 * shared through a FileProvider URI. The last created file is kept in photoFile, so getPath and
 * deletePhoto act on it; call dispatchTakePictureIntent first, since until then getPath returns an
 * empty string.
 */
package com.cynetor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cynetor.camera.Function.OperationCamera;

import java.io.File;
import java.io.IOException;

public class Camera {
    /**
     * Request code handed to startActivityForResult so the capture result can be matched to this
     * call.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private Context context;
    private Activity activity;
    private OperationCamera operationCamera;
    private File photoFile = null;

    public Camera(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        this.operationCamera = new OperationCamera(context);
    }

    public void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Proceeds only when some activity can handle the capture intent; otherwise nothing is
        // launched and photoFile keeps its earlier value.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            try {
                photoFile = operationCamera.createImageFile();
            } catch (IOException ex) {
                // Cleared so the launch below is skipped and getPath returns an empty string
                // rather than an earlier path.
                photoFile = null;
                System.out.println("MainActivity ---> Error in generate FILE Photo: " + ex);
            }

            if (photoFile != null) {
                System.out.println("Camera Context: " + context.getPackageName());
                context.getFilesDir();
                // The authority is the package name plus ".fileprovider", so a provider with that
                // authority must be registered, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
                // With EXTRA_OUTPUT the camera app writes the full image to this URI instead of
                // returning only a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    public String getPath() {
        String response = "";

        if (photoFile != null) {
            response = photoFile.getAbsolutePath();
        }

        return response;
    }

    public void deletePhoto() {
        operationCamera.deleteFile(photoFile);
    }
}
