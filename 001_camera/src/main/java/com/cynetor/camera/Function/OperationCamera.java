/*
 * Creates and deletes the photo files that Camera uses, placing new ones in the app's external
 * Pictures directory and recording each new path in currentPhotoPath.
 */
package com.cynetor.camera.Function;

import android.content.Context;
import android.os.Environment;

import com.cynetor.camera.Interface.Operations;

import java.io.File;
import java.io.IOException;

public class OperationCamera implements Operations {
    private String currentPhotoPath;
    private Context context;

    public OperationCamera(Context context){
        this.context = context;
    }

    @Override
    public File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "_INE_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        System.out.println("Camera Lib PATH: " + storageDir);

        // createTempFile inserts a generated unique part between prefix and suffix, so each call
        // yields a new file such as _INE_ plus digits plus .jpg; if storageDir is null, the
        // default temp directory is used.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        System.out.println("Camera Lib Absolute PATH: " + image.getAbsolutePath());

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void deleteFile(File file) {
        // If the file survives, retry through its canonical path, then by name with
        // Context.deleteFile, which only reaches the app's private files directory; IOException is
        // printed, not rethrown.
        file.delete();
        if (file.exists())
        {
            try
            {
                file.getCanonicalFile().delete();
                if (file.exists())
                {
                    context.deleteFile(file.getName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
