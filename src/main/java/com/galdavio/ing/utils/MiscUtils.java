/*
 * Small helpers for user messages, device and platform checks, the soft keyboard and media files.
 * The message helpers decide by context type: an Activity gets a dialog unless it is finishing,
 * any other non-null context a short toast, and null gets nothing. Device checks only read Build
 * fields; getTaskActivityCount asks ActivityManager through ThingsApp's application instance.
 */
package com.galdavio.ing.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galdavio.ing.ThingsApp;

import java.io.File;
import java.util.List;

public class MiscUtils {

    /**
     * A message the user has to dismiss. Skipped for a finishing activity; a context that is no
     * activity gets a toast instead.
     */
    public static void showAlert(Context context, String message) {
        if (context instanceof Activity) {
            // Showing a dialog on a finishing activity leaks its window or fails for lack of a
            // window token, so the message is dropped.
            if (!((Activity) context).isFinishing()) {
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } else if (context != null) {
            showToast(context, message);
        }
    }

    /**
     * A short note that goes away by itself.
     */
    public static void showInfo(Context context, String message) {
        showToast(context, message);
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isXiaomiDevice() {
        // A case-insensitive match on Build.MANUFACTURER, so differing capitalisation still
        // counts.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Motorola Defy (MB525/MB526/ME525), whose media scanner fails on camera files.
     */
    public static boolean isMotoDefy() {
        // Build.MODEL is upper-cased before matching so any casing is found; a null model becomes
        // empty and matches nothing.
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
        return model.contains("MB525") || model.contains("MB526") || model.contains("ME525")
                || model.contains("DEFY");
    }

    public static boolean isIceCreamSandwich() {
        // True on API level 14 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean noSdcard() {
        // Any state but MEDIA_MOUNTED, read-only mounting included, counts as no card.
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Activities in the app's current task, 0 when it can't be read.
     */
    @SuppressWarnings("deprecation")
    public static int getTaskActivityCount() {
        ActivityManager am = (ActivityManager) ThingsApp.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just the most recent task; an empty or null list gives 0.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() ? 0 : tasks.get(0).numActivities;
    }

    public static void showSoftKeyboard(Context context, View view) {
        // The view takes focus first because the input method attaches to the focused view;
        // without it the keyboard may not appear.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Asks the media scanner to add the file at uri, so the gallery lists it.
     */
    @SuppressWarnings("deprecation")
    public static void mediaScan(Context context, Uri uri) {
        // A fire-and-forget broadcast: the gallery lists the file only once the scanner has
        // handled it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    public static File createMediaFile() {
        return IOUtils.createPictureFile();
    }
}
