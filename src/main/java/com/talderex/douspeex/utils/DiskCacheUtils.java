/*
 * Resolves files inside a record directory under the app's cache, creating the directory when
 * missing.
 */
package com.talderex.douspeex.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCacheUtils {

	 private static final String FILE_RECORD_DIR = "record";

     private static String createFileRecordDir(Context context) {
         File cacheDir;

         String state = Environment.getExternalStorageState();
         // Uses the external cache only when external storage reports mounted, else the internal
         // cache dir.
         if (Environment.MEDIA_MOUNTED.equals(state)) {
             cacheDir = new File(context.getExternalCacheDir(), FILE_RECORD_DIR);
         } else {
             cacheDir = new File(context.getCacheDir(), FILE_RECORD_DIR);
         }

         if(!cacheDir.exists()) {
             cacheDir.mkdirs();
         }

         return cacheDir.getPath();
     }
     
     /**
      * Names the new file with GuidUtils.get(); the other get reuses a name given by the caller.
      */
     public static File get(Context context) {
    	 return new File(createFileRecordDir(context), GuidUtils.get());
     }
     
     public static File get(Context context, String fileName) {
    	 return new File(createFileRecordDir(context), fileName);
     }
}
