// Stand-in for Google Analytics v3's EasyTracker (not served): logs and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker implements Tracker {

    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            Log.d("EasyTracker", "tracker for " + context.getPackageName());
            sInstance = new EasyTracker();
        }
        return sInstance;
    }
}
