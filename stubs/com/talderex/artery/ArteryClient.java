// Stand-in for the artery push service's client (com.talderex.artery.ArteryClient, not served).
// start() hands the app its device id as the service would; pushed messages are the
// ACTION_MESSAGE_RECEIVE broadcast, which a run or test sends itself.
package com.talderex.artery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.talderex.artery.utils.ArteryConstants;

import natalya.util.Utils;

public class ArteryClient {

    private static boolean sDebug;

    public static void start(Context context) {
        Intent intent = new Intent(ArteryConstants.ACTION_NOTIFY_DEVICE_ID);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ArteryConstants.EXTRA_DEVICE_ID, Utils.generateUUID(context));
        context.sendBroadcast(intent);
    }

    public static void setDebug(Context context, boolean debug) {
        sDebug = debug;
    }

    public static void showDebug(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("artery")
                .setMessage("device id: " + Utils.generateUUID(activity) + "\ndebug: " + sDebug)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
