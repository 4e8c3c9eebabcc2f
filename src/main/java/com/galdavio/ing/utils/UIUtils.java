/*
 * Launches screens and external apps through intents: this app's welcome and account screens, a
 * store listing or developer page, and the camera for a photo. Camera launches use request code
 * 261. When no camera app can handle the intent, they show a toast instead of failing.
 */
package com.galdavio.ing.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.galdavio.ing.R;
import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.WelcomeActivity;

/**
 * Contains UI helper methods that may be used by multiple {@link android.app.Activity}
 * classes.
 */
public class UIUtils {
    public static final String TAG = UIUtils.class.getSimpleName();

    public static final boolean DEBUG = false;

    /**
     * Private, so the class only serves its static helpers.
     */
    private UIUtils() {

    }

    /**
     * 显示启动页面
     */
    public static void showLaunchApp(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        // NEW_TASK lets a non-Activity context start the screen. CLEAR_TOP removes any activities
        // above an existing instance of it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void showLogin(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void showPlayStore(Context context) {
        showPlayStore(context, context.getPackageName());
    }

    /**
     * Show Play Store with the developer's page
     */
    public static void showPlayStoreInc(Context context) {
        String url = "https://play.google.com/store/apps/developer?id=ExampleStudio";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static void showPlayStore(Context context, String packageName) {
        String fmt = "https://play.google.com/store/apps/details?id=%1$s";
        // The package name replaces %1$s, which gives the details page for that package.
        String url = String.format(fmt, packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static void showCameraForResult(Fragment fragment, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the captured image to this Uri rather than returning it in the
        // result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            // The result arrives in the fragment's onActivityResult with request code 261, which
            // callers must match.
            fragment.startActivityForResult(intent, 261);
        } catch (ActivityNotFoundException e) {
            MiscUtils.showToast(fragment.getActivity(), R.string.msg_camera_intent_not_found);
        }
    }

    public static void showCameraForResult(Activity activity, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            activity.startActivityForResult(intent, 261);
        } catch (ActivityNotFoundException e) {
            MiscUtils.showToast(activity, R.string.msg_camera_intent_not_found);
        }
    }
}
