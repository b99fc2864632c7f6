/*
 * Adds a Cache-Control header to every outgoing request, chosen by URL path. Paths containing one
 * of three refine-settings action names get a one-day max-age, and all other paths get max-age=0.
 */
package com.lorranix.android.net.interceptor;

import android.util.Log;

import java.io.IOException;
import java.net.URL;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CacheControlInterceptor implements Interceptor {

    public static final String TAG;
    static{
        TAG = CacheControlInterceptor.class.getSimpleName();
    }

    /**
     * Matching is by substring on the path. "RefineSettingsFlex.action" does not contain
     * "RefineSettings.action", so the third branch can still be reached. A null URL falls through
     * to 0.
     */
    private static long cachePolicy(URL url) {
        if (null != url && url.getPath().contains("RefineSettings.action")) {
            Log.i(TAG, "Cache policy:" + 86400000l);
            return 86400000; //24h x 60m x 60s x 1000ms = 86,400,000ms
        }
        else if (null != url && url.getPath().contains("OfficeAgentRefine.action")) {
            Log.i(TAG, "Cache policy:" + 86400000l);
            return 86400000; //24h x 60m x 60s x 1000ms = 86,400,000ms
        }
        else if (null != url && url.getPath().contains("RefineSettingsFlex.action")) {
            Log.i(TAG, "Cache policy:" + 86400000l);
            return 86400000; //24h x 60m x 60s x 1000ms = 86,400,000ms
        }
        Log.i(TAG, "Cache policy:nil");
        return 0l;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();

        String cacheHeaderValue;
        long cachePolicyInMillis = cachePolicy(chain.request().url().url());
        if (cachePolicyInMillis > 0l) {
            // For example, 86,400,000 ms / 1000 gives "public, max-age=86400".
            cacheHeaderValue = "public, max-age=" + (cachePolicyInMillis / 1000l);
        } else {
            cacheHeaderValue = "public, max-age=0"; //no caching
        }
        // addHeader appends, so any Cache-Control header already on the request stays alongside
        // this one.
        builder.addHeader("Cache-Control", cacheHeaderValue);

        // Only the request is changed, and the response is returned as received.
        Response originalResponse = chain.proceed(builder.build());
        return originalResponse;
    }
}
