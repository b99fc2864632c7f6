/*
 * Decides when to ask the user to rate the app and records the answer. All of its state lives in
 * the private shared-preferences file "ratingprefs": the saved app version, a login count, a login
 * time and a rating status. The static helpers read and write those keys. shouldShowRating
 * compares them with the current app version and fixed thresholds, and maybeShowRating shows a
 * three-button dialog whose buttons store the new status. A change of app version wipes the state
 * and starts counting again.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lorranix.android.resources.AppResources;

public class RatingManager {

    /**
     * Serves both as the Context for the preference reads and as the host of the dialog.
     */
    private Activity activity;

    public RatingManager(Activity activity) {
        this.activity = activity;
    }


    public static String getStringPref(Context ctx, String key) {
        // Mode 0 is MODE_PRIVATE. A missing key reads as the empty string, so callers can call
        // trim on the result.
        SharedPreferences preferences = ctx.getSharedPreferences("ratingprefs", 0);
        String stringPref = preferences.getString(key, "");
        return stringPref;
    }

    public static void clearRatingPrefs(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("ratingprefs", 0);
        SharedPreferences.Editor edit = preferences.edit();
        // Removes exactly the four keys this class uses; commit writes them synchronously before
        // returning.
        edit.remove("appversion");
        edit.remove("logincount");
        edit.remove("ratingstatus");
        edit.remove("logindate");
        edit.commit();
    }

    public static void putRatingPref(Context ctx, String key, Object value) {
        SharedPreferences preferences = ctx.getSharedPreferences("ratingprefs", 0);
        SharedPreferences.Editor edit = preferences.edit();
        // Only these five boxed types are stored. Any other type, or null, writes nothing,
        // although commit still runs.
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        }
        edit.commit();
    }

    public static boolean isMajorRelease(Activity ctx) {
        // Boolean.valueOf is true only for the text "true" in any letter case; any other resource
        // text gives false.
        boolean toreturn = Boolean.valueOf(ctx.getString(AppResources.Strings.is_major_release));
        return toreturn;
    }

    public static int getIntPref(Context ctx, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences("ratingprefs", 0);
        // A missing key reads as 0, which for ratingstatus means the user has not answered yet.
        return preferences.getInt(key, 0);
    }

    public static String getSavedAppVersion(Context ctx) {
        String version = getStringPref(ctx, "appversion");
        return version;
    }

    private void showRatingDialog(final Activity activity) {
        OnClickListener neutralClickListener =
            new OnClickListener() {
                // Not now stores status 2, so shouldShowRating asks again on later login counts.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    setRatingStatus(2);
                }
            };
        OnClickListener yesClickListener =
            new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playUri = "market://details?id=";
                    // Marks the app as rated through ProjectUtil, opens the store page for this
                    // package, then stores status 1 so the prompt does not return for this
                    // version.
                    ProjectUtil.markRated((Activity) activity);
                    String appPackageName = activity.getApplicationContext().getPackageName();
                    boolean isAmazonDevice = "true".equalsIgnoreCase(activity.getString(AppResources.Strings.is_amazon_build));
                    // A build resource reading "true" in any letter case switches to the alternate
                    // store's URI prefix; otherwise the market scheme is used.
                    if (isAmazonDevice) {
                        playUri = "http://www.amazon.com/gp/mas/dl/android?p=";
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUri + appPackageName));
                    activity.startActivity(intent);
                    setRatingStatus(1);
                }
            };
        OnClickListener neverClickListener =
            new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No thanks also stores 1, the same final status that rating gives.
                    dialog.cancel();
                    setRatingStatus(1);
                }
            };
        // Set non-cancelable on the builder and again on the dialog, so back presses or outside
        // taps cannot dismiss it without a button choice.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder((Activity) activity).setCancelable(false);
        alertDialog = alertDialog.setIcon(AppResources.Drawables.icon);
        alertDialog.setTitle(activity.getString(AppResources.Strings.nag_title));
        alertDialog.setMessage(activity.getString(AppResources.Strings.market_nag));
        alertDialog.setPositiveButton(AppResources.Strings.dialog_yes, yesClickListener);
        alertDialog.setNegativeButton(AppResources.Strings.no_thanks_str, neverClickListener);
        alertDialog.setNeutralButton(AppResources.Strings.not_now_str, neutralClickListener);
        AlertDialog dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    public static long getLongPref(Context ctx, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences("ratingprefs", 0);
        // A missing key reads as 0L, so an unsaved login date is treated as the epoch.
        return preferences.getLong(key, 0L);
    }

    public static void saveAppVersion(Context ctx) {
        putRatingPref(ctx, "appversion", ProjectUtil.getAppVersion(ctx));
    }

    public static void incrementLoginCount(Context ctx) {
        // Reads and then writes the count; on a fresh or cleared file it goes from 0 to 1.
        putRatingPref(ctx, "logincount", getIntPref(ctx, "logincount") + 1);
    }

    public static int getLoginCount(Context ctx) {
        return getIntPref(ctx, "logincount");
    }

    public static void saveLoginDate(Context ctx) {
        putRatingPref(ctx, "logindate", System.currentTimeMillis());
    }

    public static void resetRatingState(Context ctx) {
    	// Clearing first is what restarts the count: afterwards incrementLoginCount writes 1, and
    	// the stored version and date are those of this moment.
    	RatingManager.clearRatingPrefs(ctx);
    	RatingManager.saveAppVersion(ctx);
    	RatingManager.saveLoginDate(ctx);
    	RatingManager.incrementLoginCount(ctx);

    }
    public static void checkAppVersion(Context ctx) {
        String savedAppVersion = RatingManager.getSavedAppVersion(ctx);
        // The saved version defaults to the empty string, so on the first run it always differs
        // and the state is reset.
        if (!savedAppVersion.trim().equalsIgnoreCase(ProjectUtil.getAppVersion(ctx).trim())) {
        	RatingManager.resetRatingState(ctx);
        }
    }

    public int daysSince(long lastShot) {
        // Truncating division by 86,400,000 ms per day, so a time 36 hours ago gives 1. With
        // lastShot 0 the result is the number of days since the epoch, far above 10.
        return (int) ((System.currentTimeMillis() - lastShot) / 86400000L);
    }

    public void maybeShowRating() {

        if (shouldShowRating()) {
            showRatingDialog(activity);
        }
    }

    public void setRatingStatus(int status) {

        putRatingPref(activity, "ratingstatus", status);

    }

    public boolean shouldShowRating() {
        String savedAppVersion = getSavedAppVersion(activity).trim();
        long loginDate = getLoginDate(activity);
        int ratingStatus = getRatingStatus(activity);
        int loginCount = getLoginCount(activity);

        // A version mismatch resets the state and falls through to false, so no prompt appears on
        // the run that detects the new version.
        if (!savedAppVersion.equalsIgnoreCase(ProjectUtil.getAppVersion(activity).trim())) {
        	resetRatingState(activity);
        } else if (ratingStatus == 0 && (loginCount > 5 || (daysSince(loginDate) >= 10))) {
            return true;
        } else if (ratingStatus == 2 && ((loginCount - 6) % 3 == 0)) {
            return true;
        }
        return false;
    }

    public long getLoginDate(Context ctx) {
        return getLongPref(ctx, "logindate");
    }

    public int getRatingStatus(Context ctx) {
        return RatingManager.getIntPref(ctx, "ratingstatus");
    }
}
