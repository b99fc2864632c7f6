package com.lorranix.android.retro.api1.service;

import android.content.Context;
import android.util.Log;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;

import com.readystatesoftware.chuck.ChuckInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * <p>
 * Builds the shared Retrofit client for the user profile API. Every request carries the
 * JSON headers, the API key and the SSO ticket headers read from the preferences.
 * </p>
 */
public class UserProfileAPIClient {

    /**
     * Shared for the whole process. okHttpClient and retrofit are built on first use and then
     * reused.
     */
    private static final String TAG = "UserProfileAPIClient";
    private static final String API_VERSION = "1.0";
    private static int REQUEST_TIMEOUT = 60;
    private static OkHttpClient okHttpClient;
    private static Retrofit retrofit = null;

    /**
     * The first call fixes both the HTTP client and the base URL. Later calls return the same
     * instance, whatever context is passed.
     */
    public static Retrofit getClient(Context context) {

        if (okHttpClient == null)
            initOkHttp(context);


        if (retrofit==null) {
            // Relative paths resolve under the version segment. For example, an apiBaseUrl ending
            // in "api/" gives "api/1.0/sso/user/profile".
            retrofit = new Retrofit.Builder()
                    .baseUrl(DataProvider.apiBaseUrl+API_VERSION+"/")
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }


    private static void initOkHttp(Context context) {
        Log.i(TAG, "Network Call");
        // Connect, read and write each wait up to REQUEST_TIMEOUT seconds, 60 here.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
                .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS);

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // tgt and st are read from the preferences on every request, so a later change to these
        // preferences is sent even though okHttpClient is never rebuilt once it is non-null.
        final Context appContext = context.getApplicationContext();
        final String apiKey = context.getString(AppResources.Strings.sa_api_key);

        // Interceptors run in the order added, so ChuckInterceptor sees each request before the headers below
        // are attached.
        builder.addInterceptor(new ChuckInterceptor(context));
        builder.addInterceptor(
                new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        final String tgt = ProjectUtil.getPrefString(appContext, "tgt");
                        final String st = ProjectUtil.getPrefString(appContext, "st");
                        // A missing or empty st is still sent as an empty X-LORRANIX-ST header
                        // rather than left out.
                        Request.Builder requestBuilder = original.newBuilder()
                                .addHeader("Accept", "application/json")
                                .addHeader("Content-Type", "application/json")
                                .addHeader("User-Agent", System.getProperty("http.agent"))
                                .addHeader("Api-Key", apiKey)
                                .addHeader("X-LORRANIX-TGT",tgt)
                                .addHeader("X-LORRANIX-ST", (st == null || st.isEmpty()) ? "" : st);

                        Request request = requestBuilder.build();

                        return chain.proceed(request);
                    }
                });

        okHttpClient = builder.build();
    }
}
