/*
 * Receives Firebase Cloud Messaging callbacks. When notifications are enabled in config, a new
 * token is posted to the server's push register path, and the server's answer is saved as the
 * reg_status preference. Each incoming message is flattened into a JSON object with a generated
 * id. That object is shown as a notification that opens its notification_url and is counted into
 * the stored launcher badge count. Messages whose data carries textcode or bcode are also passed
 * to NotificationHub observers on the main thread.
 */
package com.lorranix.android.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;

import me.leolin.shortcutbadger.ShortcutBadger;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends FirebaseMessagingService {

    /**
     * Log tag for registration and message logs; handleRegistrationResponse repeats the same text
     * in a local variable.
     */
    private static final String NOTIFICATION_LOG_TAG = "NotificationService";

    /**
     * Show regular (stock) notification.
     */
    private static void showNotification(Context context,
            JSONObject notificationMessage, boolean vibrate)
            throws JSONException {
        // A null or empty object shows nothing. Otherwise message, notification_url and messageid
        // must all be present, or a JSONException reaches the caller before notify runs.
        if (notificationMessage == null || notificationMessage.length() <= 0)
            return;
        // The app icon resource serves as the small icon, and the title is always the app name.
        int notificationId = AppResources.Drawables.icon;
        String notificationTitle = context
                .getString(AppResources.Strings.app_name);
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        // From SDK 26 (O) notification channel can be defined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, matching the id passed to the builder below.
            // Creating a channel that already exists changes nothing, so this can run for every
            // notification.
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), notificationTitle,
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (mNotifyMgr != null) {
                mNotifyMgr.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getPackageName()).setSmallIcon(notificationId)
                .setContentTitle(notificationTitle).setContentText(notificationMessage.getString("message"));
        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        resultIntent.setData(Uri.parse(notificationMessage
                .getString("notification_url")));
        // messageid is the request code, so each notification gets its own PendingIntent instead
        // of reusing an earlier one that holds a different URL.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                notificationMessage.getInt("messageid"), resultIntent, 0);
        mBuilder.setContentIntent(pIntent);
        // Tapping the notification also removes it.
        mBuilder.setAutoCancel(true);
        // vibrate notification
        Vibrator v = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);

        // The one caller in this class passes true, giving a 500 ms vibration per message.
        if (vibrate) {
            v.vibrate(500);
        } else {
            v.cancel();
        }

        // build final message and notify
        mNotifyMgr.notify(0 | notificationMessage.getInt("messageid"),
                mBuilder.build());
    }

    /**
     * Sends the FCM token with app id, GUID and signature id as a JSON POST to the app identifier
     * followed by the register path. Errors are ignored, and only a successful call reaches
     * handleRegistrationResponse.
     */
    private void registerPushToken(String token) {
        String appId = ProjectUtil.getAppIdentifier(getApplicationContext());
        String sendRegURL = appId + "notifications/push/register/";

        JSONObject regTokenParams = new JSONObject();
        try {
            regTokenParams.putOpt("AppId", getString(AppResources.Strings.app_id));
            regTokenParams.putOpt("DeviceToken", token);
            regTokenParams.putOpt("GUID", ProjectUtil.getGuid(getApplicationContext()));
            regTokenParams.putOpt("SignatureId", ProjectUtil.getSignatureAppId((Context) null));

            if (ProjectUtil.urlLogEnabled) {
                Log.i(NOTIFICATION_LOG_TAG, "URL:" + sendRegURL + "\nParams:" + regTokenParams.toString());
            }

            ApiClient.send(this, "POST", sendRegURL, regTokenParams.toString(), new ResponseListener() {
                @Override
                public void onError(String err) {
                }

                @Override
                public void onSuccess(JSONObject response, Response serverResponse) {
                    handleRegistrationResponse(response, serverResponse);
                }
            });
        } catch (JSONException e) {
            Log.i(NOTIFICATION_LOG_TAG, "Exception while subscribing ", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // A message with an agent's or office's code (textcode or bcode) re-brands the open home
        // screens through the hub, on the main thread; at start AppLauncher reads the same data.
        final String query = ProjectUtil.toQueryString(message.getData());
        // The check runs on the whole query string, keys and values alike, and ignores case.
        if (query.toLowerCase().contains("textcode") || query.toLowerCase().contains("bcode")) {
            // This callback does not run on the main thread, so the hub call is posted to the main
            // looper, where observers may update views.
            new Handler(Looper.getMainLooper()).post(() -> NotificationHub.getInstance().notifyObservers(query));
        }
        Bundle extras = message.toIntent().getExtras();
        if (extras != null) {
            try {
                // The mask keeps the low 28 bits of the clock, so the id is never negative. For
                // example, low bits 0x9ABCDEF0 give 0x0ABCDEF0. Ids repeat only after about 74
                // hours.
                int nId = (0x0fffffff & (int) System.currentTimeMillis());
                JSONObject js = new JSONObject();
                js.put("messageid", nId);
                Log.i(NOTIFICATION_LOG_TAG, "Message id:" + js.getInt("messageid"));
                // Every extra is copied in as a string, which is where showNotification finds
                // message and notification_url.
                for (String key : extras.keySet()) {
                    js.put(key, extras.getString(key));
                }

                showNotification(getApplicationContext(), js, true);
                // The launcher badge counts the notifications shown; AppLauncher clears it at
                // start and counts one down for the notification the app is opened from.
                int unread = ProjectUtil.getPrefInt(getApplicationContext(), "notificationcount") + 1;
                ProjectUtil.putIntPref(getApplicationContext(), "notificationcount", unread);
                ShortcutBadger.applyCount(getApplicationContext(), unread);
            } catch (JSONException e) {
                // A missing field skips both the notification and the badge increment.
                e.printStackTrace();
            }
        } else {
            Log.i(NOTIFICATION_LOG_TAG, " No Data for push");
        }
    }



    /**
     * Stores reg_status as accepted only for HTTP 200 with a parsed body. A 200 without a body, or
     * any other status, stores notaccepted; a 404, for example, logs "push registration NOT
     * accepted Http status code:404 Error message: " followed by the HTTP message.
     */
    public void handleRegistrationResponse(JSONObject res, Response httpResponse) {
        String message = "push registration ";
        String logTag = "NotificationService";
        Log.d(logTag, "processing push registration response");

        if (httpResponse.code() == 200) {
            if (res != null) {
                message += "accepted";
                Log.i(logTag, message);
                Log.i(logTag, res.toString());
                ProjectUtil.putStringPref( getApplicationContext(), "reg_status", "accepted");
                return;

            } else {
                message += "NOT accepted";
            }
        } else {
            message += "NOT accepted Http status code:"
                    + httpResponse.code()
                    + " Error message: "
                    + httpResponse.message();
        }
        Log.i(logTag, message);
        ProjectUtil.putStringPref( getApplicationContext(), "reg_status", "notaccepted");
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i("NotificationReceiver", "Found new Token Id:" + s);
        // Registration happens only when NOTIFICATIONS_ENABLED is "true" in any letter case;
        // otherwise the new token is only logged.
        if ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")))
            registerPushToken(s);
        // The chat setting only adds a log line here.
        if ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("AGENT_CONTACT_CHAT")))
            Log.i("NotificationReceiver", "Chat was here.");

    }

}
