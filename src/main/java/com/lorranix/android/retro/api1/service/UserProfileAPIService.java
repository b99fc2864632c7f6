package com.lorranix.android.retro.api1.service;

import b.a.q;

import com.lorranix.android.retro.dao.UserProfile;

import d.b.f;

public interface UserProfileAPIService {

    /**
     * The path is relative, so it resolves under the versioned base URL.
     */
    @f(a = "sso/user/profile")
    q<UserProfile> getUserProfile();

}
