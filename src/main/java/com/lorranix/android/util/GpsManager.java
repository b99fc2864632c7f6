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
import com.patloew.rxlocation.k;
import com.lorranix.android.resources.AppResources;

public class GpsManager {

    private static final String TAG = "GPSManager";
    private k locationClient;
    private b.a.b.b_2 lastLocationSubscription;
    private b.a.b.b_2 locationUpdates;
    private static LocationCallback locationCallback;
    static Location lastLocation;

    public GpsManager(k locationClient) {
        this.locationClient = locationClient;
        lastLocation = fetchLastLocation();
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void promptLocationSettings(final Activity activity) {
        showLocationDialog(activity, ((dialog, id) -> onCancelClicked(dialog, id)), ((dialog, id) -> onSettingsClicked(activity, dialog, id)));
    }

    public static void showLocationDialog(Activity activity, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener settingsListener) {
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
        if (ContextCompat.checkSelfPermission(ProjectUtil.appContext, permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            lastLocationSubscription =
                locationClient.a().a().c(new b.a.f.a_2<Location>() {
                    @Override
                    public void a(Location location) {
                        lastLocation = location;
                    }

                    @Override
                    public void a(Throwable throwable) {
                        lastLocationSubscription.a();
                        Log.e(TAG, throwable.getMessage(), throwable);
                    }

                    @Override
                    public void c() {
                        lastLocationSubscription.a();
                    }
                });
        }
        return lastLocation;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(ProjectUtil.appContext, permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            LocationRequest request = LocationRequest.create().a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).a(500L)
                .setSmallestDisplacement(0f);
            locationUpdates =
                locationClient.a().a(request).d(new b.a.f.b_2() {

                    @Override
                    public void a_(Object o) {
                        a((Location) o);
                    }

                    @Override
                    public void a(Throwable throwable) {
                        locationUpdates.a();
                        Log.e(TAG, throwable.getMessage(), throwable);
                    }

                    @Override
                    public void v_() {
                        locationUpdates.a();
                        Log.e(TAG, "Location Stream Disposed");
                    }

                    public void a(Location location) {
                        locationCallback.onLocationChanged(location);
                    }

                });
        }
    }

    public void stopLocationUpdates() {
        if (locationUpdates != null && !locationUpdates.b()) {
            locationUpdates.a();
        }
    }
}
