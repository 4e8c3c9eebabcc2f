// Stand-in for the maker's analytics client com.talderex.amonsul.MobileStat (not served): logs
// each call and sends nothing.
package com.talderex.amonsul;

import android.content.Context;
import android.util.Log;

public class MobileStat {

    private static final String TAG = "MobileStat";

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "event " + event);
    }

    public static void onBind(Context context, long userId) {
        Log.d(TAG, "bind user " + userId);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onBindLocation(double latitude, double longitude) {
        Log.d(TAG, "location " + latitude + "," + longitude);
    }
}
