// Stand-in for the AMap location SDK's LocationManagerProxy (not served): over the platform
// LocationManager. Its "lbs" provider is the platform network provider, plus gps when enabled.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

    private static final String LBS = "lbs";

    private final LocationManager mLocationManager;
    private final Map<AMapLocationListener, LocationListener> mListeners =
            new HashMap<AMapLocationListener, LocationListener>();
    private boolean mGpsEnable = true;

    private LocationManagerProxy(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context.getApplicationContext());
    }

    public boolean isProviderEnabled(String provider) {
        return mLocationManager.isProviderEnabled(LBS.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
    }

    public void setGpsEnable(boolean enable) {
        mGpsEnable = enable;
    }

    public synchronized void requestLocationUpdates(String provider, long minTime, float minDistance,
                                                    final AMapLocationListener listener) {
        List<String> providers = new ArrayList<String>();
        if (LBS.equals(provider)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
            if (mGpsEnable) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
        } else {
            providers.add(provider);
        }
        LocationListener platformListener = mListeners.get(listener);
        if (platformListener == null) {
            platformListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(new AMapLocation(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    listener.onStatusChanged(provider, status, extras);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    listener.onProviderEnabled(provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    listener.onProviderDisabled(provider);
                }
            };
            mListeners.put(listener, platformListener);
        }
        for (String name : providers) {
            if (mLocationManager.getProvider(name) != null) {
                mLocationManager.requestLocationUpdates(name, minTime, minDistance, platformListener);
            }
        }
    }

    public synchronized void removeUpdates(AMapLocationListener listener) {
        LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            mLocationManager.removeUpdates(platformListener);
        }
    }
}
