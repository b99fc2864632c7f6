/*
 * Sends the app's JSON HTTP calls through one lazily created, shared OkHttpClient. getJson does
 * plain GETs carrying the API key. send and sendWithTgt read a session id from stored preferences,
 * plus a GUID or a TGT respectively, and send a JSON body with the caller's method. Results arrive
 * asynchronously through ResponseListener. onSuccess fires for any response whose body parses as a
 * JSON object, whatever the status code, while network failures and non-object bodies go to
 * onError. A missing session value is reported through onError synchronously, before any request
 * is made.
 */
package com.lorranix.android.net;

import android.content.Context;
import android.util.Log;

import com.lorranix.android.net.interceptor.CacheControlInterceptor;
import com.lorranix.android.net.interceptor.UserAgentInterceptor;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Created on the first getClient call and reused afterwards.
     */
    public static OkHttpClient client;

    /**
     * ProjectUtil.appContext must be set before the first call, because the cache directory comes
     * from it.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
           // Uses 3-second connect, write and read timeouts with no retry on connection failure,
           // and a 20 MiB disk cache (20 * 1024 * 1024 = 20,971,520 bytes) in "app.cache".
           // Interceptors run in the order they are added, so User-Agent is set before
           // Cache-Control.
           client = new OkHttpClient.Builder()
                   .connectTimeout(3000, TimeUnit.MILLISECONDS)
                   .writeTimeout(3000, TimeUnit.MILLISECONDS)
                   .readTimeout(3000, TimeUnit.MILLISECONDS)
                   .retryOnConnectionFailure(false)
                   .addInterceptor(new UserAgentInterceptor(System.getProperty("http.agent")))
                   .cache(new Cache(new File(ProjectUtil.appContext.getCacheDir(), "app.cache"), 20 * 1024 * 1024))
                   .addInterceptor(new CacheControlInterceptor())
                   .build();
        }
        return client;
    }

    public static void getJson(final Context context, String url, final ResponseListener listener) {
        final String theurl = url;
        Callback cb = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject responseObj;
                // string() reads and closes the body, so it can be called only once. A JSON array
                // or an empty body makes the JSONObject constructor throw, which routes to
                // onError.
                String responseBody = response.body().string();
                try {
                    responseObj = new JSONObject(responseBody);
                    listener.onSuccess(responseObj, response);
                    return;
                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
        };

        if(ProjectUtil.urlLogEnabled) {
            Log.i("URL", theurl);
        }

        Request request = new Request.Builder()
                .url(theurl)
                .get()
                .header("Api-Key", context.getString(AppResources.Strings.sa_api_key))
                .header("Content-Type", "application/json;charset=utf-8")
                .header("Accept", "application/json")
                .build();
        ApiClient.getClient().newCall(request).enqueue(cb);
    }

    public static void send(final Context context, String method, String url, String JSONParam, final ResponseListener listener) {
        // The session id is read through appContext, while the GUID uses the context passed in.
        String storedSUIDProp = ProjectUtil.getSuid(ProjectUtil.appContext);

        // A missing value fails synchronously on the caller's thread, and no request is queued.
        if (storedSUIDProp == null) {
            listener.onError("Session id not available");
            return;
        }
        String SUIDproperty = storedSUIDProp;
        String guid = ProjectUtil.getGuid(context);
        if (guid == null) {
            listener.onError("GUID not available");
            return;
        }
        final String theurl = url;
        final String param = JSONParam;
        final String theguid = guid;

        Callback cb = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject responseObj;
                String responseBody = response.body().string();
                try {
                    responseObj = new JSONObject(responseBody);
                    listener.onSuccess(responseObj, response);
                    return;
                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
        };

        if(ProjectUtil.urlLogEnabled) {
            Log.i("URL", theurl);
        }

        // A request body is always attached, so the method must be one that OkHttp allows a body
        // for, such as POST, PUT, PATCH or DELETE. A GET here throws.
        Request request = new Request.Builder()
                .method(method ,RequestBody.create(MediaType.parse("application/json"), param))
                .url(theurl)
                .header("SESSIONID", SUIDproperty)
                .header("Api-Key", context.getString(AppResources.Strings.sa_api_key))
                .header("GUID", theguid)
                .header("Content-Type", "application/json;charset=utf-8")
                .header("Accept", "application/json")
                .header("X-Accept-Version", "3.0")
                .build();
        ApiClient.getClient().newCall(request).enqueue(cb);
    }

    /**
     * Same flow as send, but it authenticates with the stored "tgt" preference in X-LORRANIX-TGT
     * instead of a GUID, and it adds Accept-Language.
     */
    public static void sendWithTgt(final Context context, String method, String url, String JSONParam, final ResponseListener listener) {
        String storedSUIDProp = ProjectUtil.getSuid(ProjectUtil.appContext);

        if (storedSUIDProp == null) {
            listener.onError("Session id not available");
            return;
        }
        String SUIDproperty = storedSUIDProp;
        String storedTGTProp = ProjectUtil.getPrefString(ProjectUtil.appContext, "tgt");
        if (storedTGTProp == null) {
            listener.onError("TGT not available");
            return;
        }
        String TGTproperty = storedTGTProp;
        final String theurl = url;
        final String param = JSONParam;
        Callback cb = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject responseObj;
                String responseBody = response.body().string();
                try {
                    responseObj = new JSONObject(responseBody);
                    listener.onSuccess(responseObj, response);
                    return;
                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        if(ProjectUtil.urlLogEnabled) {
            Log.i("URL", theurl);
        }

        Request request = new Request.Builder()
                .method(method ,RequestBody.create(MediaType.parse("application/json"), param))
                .url(theurl)
                .header("SESSIONID", SUIDproperty)
                .header("Api-Key", context.getString(AppResources.Strings.sa_api_key))
                .header("X-LORRANIX-TGT", TGTproperty)
                .header("Content-Type", "application/json;charset=utf-8")
                .header("Accept", "application/json")
                .header("Accept-Language", ProjectUtil.getLocaleTag())
                .header("X-Accept-Version", "3.0")
                .build();
        ApiClient.getClient().newCall(request).enqueue(cb);
    }
}
