package com.lorranix.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.patloew.rxlocation.FusedLocation;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' fused location on the device (its Play services are
 * packages only, see Device.installPlayServices): RxLocation's last location is the platform's last known location (GPS, else
 * network), which the device's "location LAT LON" command sets, delivered on the main thread
 * as Play services' client does; RxLocation's location updates are each new GPS fix, at the
 * request's interval, on the main thread too. Registered in robolectric.properties.
 */
@Implements(value = FusedLocation.class, isInAndroidSdk = false)
public class FusedLocationStandIn {

    @Implementation
    protected Maybe<Location> lastLocation() {
        return Maybe.defer(FusedLocationStandIn::lastKnown).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Implementation
    protected Observable<Location> updates(LocationRequest request) {
        return Observable.create(emitter -> {
            LocationListener listener = emitter::onNext;
            manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener, Looper.getMainLooper());
            emitter.setCancellable(() -> manager().removeUpdates(listener));
        });
    }

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Maybe<Location> lastKnown() {
        LocationManager manager = manager();
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return last == null ? Maybe.empty() : Maybe.just(last);
    }
}
