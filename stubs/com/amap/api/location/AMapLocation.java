// Stand-in for the AMap location SDK's AMapLocation (not served): a platform Location.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
