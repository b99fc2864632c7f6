/*
 * Reads the device's location through an RxLocation client and keeps it in static state that every
 * instance shares. The constructor asks once for the last known fix. startLocationUpdates streams
 * fixes into the same static lastLocation and passes each one to the static callback, and
 * stopLocationUpdates ends that stream. Static helpers check whether a location provider is
 * enabled and, when it is not, show a dialog that can open the system location settings. Both
 * location reads run only when fine-location permission is granted; otherwise they subscribe to
 * nothing.
 */
package com.lorranix.android.util;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.patloew.rxlocation.RxLocation;
import com.lorranix.android.resources.AppResources;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.observers.DisposableObserver;

public class GpsManager {

    private static final String TAG = "GPSManager";
    /**
     * Source for both the one-shot last-location read and the continuous update stream.
     */
    private RxLocation locationClient;
    /**
     * Kept so the observer can dispose its own subscription when it completes or fails.
     */
    private Disposable lastLocationSubscription;
    private Disposable locationUpdates;
    /**
     * Static, so a callback set through any instance receives updates from every instance. It must
     * be set before startLocationUpdates delivers a fix, because onNext calls it directly.
     */
    private static LocationCallback locationCallback;
    /**
     * Package-visible and static. Both observers write it and getLastLocation reads it; it stays
     * null until a first fix is stored.
     */
    static Location lastLocation;

    public GpsManager(RxLocation locationClient) {
        this.locationClient = locationClient;
        // Stores whatever value is present when the call returns; the last-known fix itself is
        // written later by the observer, whenever it arrives.
        lastLocation = fetchLastLocation();
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void promptLocationSettings(final Activity activity) {
        showLocationDialog(activity, ((dialog, id) -> onCancelClicked(dialog, id)), ((dialog, id) -> onSettingsClicked(activity, dialog, id)));
    }

    public static void showLocationDialog(Activity activity, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener settingsListener) {
        // Not cancelable, so the user can close it only by choosing a button. The positive button
        // runs settingsListener and the negative button runs cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        builder.setMessage(AppResources.Strings.no_gps)
            .setCancelable(false)
            .setPositiveButton(activity.getString(AppResources.Strings.dialog_yes), settingsListener)
            .setNegativeButton(activity.getString(AppResources.Strings.dialog_no), cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void onSettingsClicked(Activity activity, DialogInterface dialog, int id) {
        openLocationSettings(activity);
    }

    private static void onCancelClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly set to true, getBestProvider chooses only among enabled providers and
        // returns null when none fits the criteria; the null branch therefore reports false.
        String provider = lm.getBestProvider(createCriteria(), true);
        if (provider != null) {
            return lm.isProviderEnabled(provider);
        } else {
            return false;
        }
    }

    public static void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private static Criteria createCriteria() {
        // Asks for fine accuracy with speed, low power and allowed cost; altitude and bearing are
        // not required.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        GpsManager.locationCallback = locationCallback;
    }

    @SuppressLint("MissingPermission")
    public Location fetchLastLocation() {
        // Without the runtime permission no request is made, and the value already stored is
        // returned unchanged.
        if (ContextCompat.checkSelfPermission(ProjectUtil.appContext, permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            lastLocationSubscription =
                locationClient.location().lastLocation().subscribeWith(new DisposableMaybeObserver<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Overwrites the shared static field, so getLastLocation sees the new fix
                        // from every instance.
                        lastLocation = location;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        lastLocationSubscription.dispose();
                        Log.e(TAG, throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onComplete() {
                        lastLocationSubscription.dispose();
                    }
                });
        }
        return lastLocation;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(ProjectUtil.appContext, permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // Balanced-power priority with a 500 ms interval and a zero smallest displacement, so
            // fixes keep arriving even when the device does not move.
            LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(500L)
                .setSmallestDisplacement(0f);
            // stopLocationUpdates disposes the handle stored here.
            locationUpdates =
                locationClient.location().updates(request).subscribeWith(new DisposableObserver<Location>() {

                    @Override
                    public void onNext(Location location) {
                        lastLocation = location;
                        locationCallback.onLocationChanged(location);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        locationUpdates.dispose();
                        Log.e(TAG, throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onComplete() {
                        locationUpdates.dispose();
                        Log.e(TAG, "Location Stream Disposed");
                    }

                });
        }
    }

    public void stopLocationUpdates() {
        // The handle is null before any start and is skipped once disposed, so stopping twice, or
        // stopping without a start, does nothing.
        if (locationUpdates != null && !locationUpdates.isDisposed()) {
            locationUpdates.dispose();
        }
    }
}
