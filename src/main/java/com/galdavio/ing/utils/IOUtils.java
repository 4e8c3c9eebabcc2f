/*
 * Makes camera target files in a subfolder of the public Pictures directory, named by the current
 * time down to milliseconds so shots taken in quick succession get distinct names.
 */
package com.galdavio.ing.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IOUtils {

    /**
     * A new, not yet written JPEG file in the shared pictures folder, named by the time, for the
     * camera to write to. The folder is made when missing.
     */
    public static File createPictureFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Things");
        dir.mkdirs();
        // Locale.US keeps the digits ASCII whatever the device locale.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + name + ".jpg");
    }
}
