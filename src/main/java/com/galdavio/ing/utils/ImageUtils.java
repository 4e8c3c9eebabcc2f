package com.galdavio.ing.utils;

import com.talderex.volley.OkImageLoader;
import com.talderex.volley.toolbox.OkVolley;

public class ImageUtils {

    private static OkImageLoader sLoader;

    /**
     * One image loader for the whole app, on OkVolley's request queue.
     */
    public static synchronized OkImageLoader getLoader() {
        if (sLoader == null) {
            sLoader = new OkImageLoader(OkVolley.getInstance().getRequestQueue());
        }
        return sLoader;
    }
}
