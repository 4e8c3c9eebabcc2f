/*
 * Formats the straight-line distance from ThingsApp's last known location to a place, measured
 * with Location.distanceBetween on the WGS84 ellipsoid.
 */
package com.galdavio.ing.utils;

import android.location.Location;

import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.SimpleLocation;

public class LocationUtils {

    /**
     * How far the given place is from the device's last known location: "800m" under one
     * kilometre, "2.5km" above. Empty when either place is unknown; (0, 0) counts as unknown.
     */
    public static String getLocationString(SimpleLocation location) {
        Location here = ThingsApp.getApp().lastKnownLocation;
        if (location == null || here == null
                || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return "";
        }
        float[] results = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                location.getLatitude(), location.getLongitude(), results);
        float meters = results[0];
        // The check comes before rounding, so 999.6 m gives "1000m" rather than "1.0km".
        if (meters < 1000) {
            return Math.round(meters) + "m";
        }
        // Uses the default locale, so some devices show a comma, e.g. 2480 m as "2,5km".
        return String.format("%.1fkm", meters / 1000);
    }
}
