/*
 * Declares the Retrofit endpoint that fetches search suggestions as an RxJava Maybe. The keyword
 * is sent pre-encoded, and by default the call asks for ten results with empty coordinates.
 */
package com.lorranix.android.retro.api2

import io.reactivex.Maybe

import com.lorranix.android.retro.dao.suggester.SuggestionResponse

import retrofit2.http.GET
import retrofit2.http.Query

interface SuggestionAPIService {

    @GET("/suggester")
    fun getSuggestions(@Query("Keyword",encoded = true) searchKey: String?,
                        @Query("Results") maxResult: Int = 10,
                        @Query("Lat") lat: String = "",
                        @Query("Long") lon: String = ""): Maybe<SuggestionResponse>
}
