package com.lorranix.android.resources;

/**
 * Switches fixed when the app is built.
 */
public final class AppBuildConfig {

    /** Whether Firebase Crashlytics collects crash reports (ProjectUtil.initCrashReporting). */
    public static final boolean CRASHLYTICS_ENABLED = true;
}
