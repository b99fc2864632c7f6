package com.lorranix.android.util;

import android.location.Location;

/**
 * Receives the location updates GpsManager starts with startLocationUpdates.
 */
public interface LocationCallback {

    void onLocationChanged(Location location);
}
