/*
 * Reads strings, colours, drawables and dimensions through the application instance from
 * ThingsApp.getApp(), so code without an Activity can use them; values resolve against the
 * application's configuration and no Activity theme.
 */
package com.galdavio.ing.utils;

import android.graphics.drawable.Drawable;

import com.galdavio.ing.ThingsApp;

/**
 * The application's resources, for code that holds no Context.
 */
public class Res {

    public static String getString(int resId) {
        return ThingsApp.getApp().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return ThingsApp.getApp().getString(resId, formatArgs);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int resId) {
        return ThingsApp.getApp().getResources().getColor(resId);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int resId) {
        return ThingsApp.getApp().getResources().getDrawable(resId);
    }

    /**
     * The dimension comes in pixels for this device's density, as an unrounded float.
     */
    public static float getDimension(int resId) {
        return ThingsApp.getApp().getResources().getDimension(resId);
    }
}
