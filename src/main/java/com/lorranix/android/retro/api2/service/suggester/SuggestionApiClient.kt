/*
 * Supplies one Retrofit instance for the suggestion API, backed by an OkHttp client with 60-second
 * timeouts, body logging, a disk cache and a header interceptor. The interceptor adds JSON, key
 * and session headers and calls hasNetwork on each request. When connected, it allows cached
 * responses up to 120 seconds old; otherwise it asks for cached responses only.
 */
package com.lorranix.android.retro.api2.service.suggester

import android.content.Context
import android.net.ConnectivityManager

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.lorranix.android.resources.AppResources
import com.lorranix.android.util.ProjectUtil


import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SuggestionApiClient {
    private var retrofit: Retrofit? = null
    private var okHttpClient: OkHttpClient? = null

    private val API_VERSION = "2.4"
    private val REQUEST_TIMEOUT: Int = 60;
    // 5 MB Cache
    val cacheSize: Long = 5 * 1024 * 1024;
    private val cache = Cache(File(".realestate/suggestion.data"), cacheSize);

    /**
     * Builds the client once and stores it in okHttpClient. The interceptor keeps this context, so
     * its strings and connectivity are read again on every request.
     */
    private fun initOkHttp(context: Context) {
        val client = OkHttpClient().newBuilder()
            .connectTimeout(REQUEST_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(REQUEST_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .writeTimeout(REQUEST_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .cache(cache);
        val interceptor = HttpLoggingInterceptor();
        interceptor.level = HttpLoggingInterceptor.Level.BODY;
        client.addInterceptor(interceptor);

        //network cache
        client.cache(Cache(ProjectUtil.getNetworkCacheFile(context), 20971520))

        // OkHttp runs application interceptors in the order they were added, so the logging
        // interceptor above sees each request before these headers are attached.
        client.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request();
                val requestBuilder = original.newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", System.getProperty("http.agent"))
                    .addHeader("Api-Key", context.getString(AppResources.Strings.sa_api_key))
                    .addHeader("SESSIONID", context.getString(AppResources.Strings.api_usid));
                // cached is true when a network is connected. hasNetwork only ever returns true or
                // false, so the !! does not throw here.
                val cached = hasNetwork(context)!!;
                // Online: short max-age; offline: serve stale cached responses up to a week old
                requestBuilder.addHeader("Cache-Control",
                    if (cached)
                        "public, max-age=120"
                    else
                        "public, only-if-cached, max-stale=604800"
                );

                return chain.proceed(requestBuilder.build())
            }
        });

        okHttpClient = client.build();
    }

    /**
     * Creates the OkHttp client and Retrofit on the first call, reading the base URL from that
     * call's context. Later calls return the same instance and ignore the context they pass.
     */
    fun getClient(context: Context): Retrofit {
        if (okHttpClient == null)
            initOkHttp(context)

        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(context.getString(AppResources.Strings.api_server_url))
                .client(okHttpClient!!)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit!!
    }

    /**
     * Returns true only when an active network exists and reports itself connected, and false
     * otherwise, including when no network is active.
     */
    fun hasNetwork(context: Context): Boolean? {
        var isConnected: Boolean? = false
        val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = conMgr.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnected)
            isConnected = true
        return isConnected
    }
}
