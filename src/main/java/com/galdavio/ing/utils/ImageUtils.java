/*
 * Caches one OkImageLoader bound to OkVolley's request queue; getLoader rebuilds it whenever the
 * queue instance has changed, so a caller never gets a loader on a replaced queue.
 */
package com.galdavio.ing.utils;

import com.android.volley.RequestQueue;
import com.talderex.volley.OkImageLoader;
import com.talderex.volley.toolbox.OkVolley;

public class ImageUtils {

    private static OkImageLoader sLoader;
    private static RequestQueue sQueue;

    /**
     * One image loader for the whole app, on OkVolley's current request queue.
     */
    public static synchronized OkImageLoader getLoader() {
        RequestQueue queue = OkVolley.getInstance().getRequestQueue();
        if (sLoader == null || sQueue != queue) {
            sQueue = queue;
            sLoader = new OkImageLoader(queue);
        }
        return sLoader;
    }
}
