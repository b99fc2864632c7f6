/*
 * Retrofit declares one GET call for the profile, resolved against UserProfileAPIClient's base URL
 * and emitting a single UserProfile.
 */
package com.lorranix.android.retro.api1.service;

import io.reactivex.Single;

import com.lorranix.android.retro.dao.UserProfile;

import retrofit2.http.GET;

public interface UserProfileAPIService {

    @GET("sso/user/profile")
    Single<UserProfile> getUserProfile();

}
