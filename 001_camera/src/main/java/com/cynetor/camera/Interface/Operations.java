/*
 * Contract for creating a photo file and deleting one later.
 */
package com.cynetor.camera.Interface;

import java.io.File;
import java.io.IOException;

public interface Operations {
    public File createImageFile() throws IOException;
    public void deleteFile(File file);
}
