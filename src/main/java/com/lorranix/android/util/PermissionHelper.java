package com.lorranix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. One request is pending at a time; the activity's
 * onRequestPermissionsResult reaches this helper (BaseActivity2 hands it to the helper waiting,
 * as the screens that ask without handing it on need), which then calls the request's callback.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * A permission with the dialog title, the reason shown before asking again after a denial,
     * and the hint shown when the user has turned the question off (leading to the app settings).
     * Reason and hint may be null, in which case no dialog is shown.
     */
    public static class PermissionRequest {
        final String title;
        final String permission;
        final String rationale;
        final String settingsHint;

        public PermissionRequest(String title, String permission, String rationale) {
            this(title, permission, rationale, null);
        }

        public PermissionRequest(String title, String permission, String rationale, String settingsHint) {
            this.title = title;
            this.permission = permission;
            this.rationale = rationale;
            this.settingsHint = settingsHint;
        }
    }

    private Activity activity;
    private List<PermissionRequest> pending;
    private int pendingCode;
    private PermissionCallback callback;

    /** The helper whose request is pending. */
    private static PermissionHelper waiting;

    /** Hands a permission result to the helper waiting for it, if any. */
    public static void deliver(int requestCode, String[] permissions, int[] grantResults) {
        if (waiting != null) {
            waiting.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermission(Context context, String permission) {
        return hasPermission(context, permission);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return hasPermission(context, permission);
    }

    /**
     * Calls onGranted at once when every permission is held. Otherwise asks for the missing ones,
     * first showing the reason of the first one the system says needs explaining.
     */
    public void requestPermissions(final Activity activity, List<PermissionRequest> requests, final int requestCode, PermissionCallback callback) {
        final List<PermissionRequest> missing = new ArrayList<PermissionRequest>();
        for (PermissionRequest request : requests) {
            if (!hasPermission(activity, request.permission)) {
                missing.add(request);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        this.activity = activity;
        this.pending = missing;
        this.pendingCode = requestCode;
        this.callback = callback;
        waiting = this;

        for (PermissionRequest request : missing) {
            if (request.rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, request.permission)) {
                ProjectUtil.showConfirmAlert(request.rationale, request.title, activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ask(activity, missing, requestCode);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(false);
                    }
                });
                return;
            }
        }
        ask(activity, missing, requestCode);
    }

    private static void ask(Activity activity, List<PermissionRequest> requests, int requestCode) {
        String[] permissions = new String[requests.size()];
        for (int i = 0; i < permissions.length; i++) {
            permissions[i] = requests.get(i).permission;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Ends the pending request with the given code: onGranted when all were granted, else
     * onDenied, after pointing to the app settings for a permission the user will not be asked
     * for again.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback == null || requestCode != pendingCode) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            for (PermissionRequest request : pending) {
                if (request.settingsHint != null && !hasPermission(activity, request.permission)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, request.permission)) {
                    final Activity host = activity;
                    ProjectUtil.showConfirmAlert(request.settingsHint, request.title, host, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            host.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", host.getPackageName(), null)));
                        }
                    }, null);
                    break;
                }
            }
        }
        finish(granted);
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void finish(boolean granted) {
        PermissionCallback done = callback;
        activity = null;
        pending = null;
        callback = null;
        if (granted) {
            done.onGranted();
        } else {
            done.onDenied();
        }
    }
}
