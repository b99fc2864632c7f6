package com.lorranix.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.patloew.rxlocation.FusedLocation;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' fused location on the device (its Play services are
 * packages only, see Device.installPlayServices): RxLocation's last location is the platform's last known location (GPS, else
 * network), which the device's "location LAT LON" command sets, delivered on the main thread
 * as Play services' client does. Registered in robolectric.properties.
 */
@Implements(value = FusedLocation.class, isInAndroidSdk = false)
public class FusedLocationStandIn {

    @Implementation
    protected Maybe<Location> lastLocation() {
        return Maybe.defer(FusedLocationStandIn::lastKnown).subscribeOn(AndroidSchedulers.mainThread());
    }

    private static Maybe<Location> lastKnown() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return last == null ? Maybe.empty() : Maybe.just(last);
    }
}
