package com.lorranix.android.model;

import android.app.Activity;

import com.lorranix.android.util.ProjectUtil;

/**
 * Records that the app has started: the launcher registers once its login or registration has
 * succeeded and the app configuration is in place, just before the home screen opens.
 */
public class AppRegistry {

    private static AppRegistry instance;

    public static synchronized AppRegistry getInstance() {
        if (instance == null) {
            instance = new AppRegistry();
        }
        return instance;
    }

    public void register(Activity launcher) {
        ProjectUtil.initialized = true;
    }
}
