package com.lorranix.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.patloew.rxlocation.RxLocation;
import com.lorranix.android.util.ProjectUtil;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * This is the main class for the application. This will initialize the
 * environment and settings before start the application.
 * </p>
 */
public class SAApplication extends Application {

    public RxLocation locationClient = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A system configuration change can reset the locale, so the one saved by the user is
        // applied again. Without a saved locale, the app follows the system.
        super.onConfigurationChanged(newConfig);
        String lang = ProjectUtil.getPrefString(
                this.getApplicationContext(), "applicationLocale");
        if (lang != null) {
            ProjectUtil.setLocale(lang,
                    getApplicationContext());
        } else {
            ProjectUtil.appLocale = ProjectUtil.getSystemLocale();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The stored prefs are encrypted (ProjectUtil.setupApplication); without the key the
        // locale would be read as its cipher text.
        ProjectUtil.initEncryption(this);
        String lang = ProjectUtil.getPrefString(
                this.getApplicationContext(), "applicationLocale");

        if(lang != null) {
            ProjectUtil.setLocale(lang,
                    getApplicationContext());
        }
        else{
            ProjectUtil.appLocale = ProjectUtil.getSystemLocale();
        }
        // appLocale is set by one of the branches above before this line.
        Log.i("SAApp, locale", ProjectUtil.appLocale.toString());

        String fontPath = "fonts/app_font.ttf";

        ProjectUtil.overrideTypeface(SAApplication.this, "MONOSPACE",
                fontPath);

        // Location requests time out after 20 seconds unless the caller sets another timeout.
        locationClient = new RxLocation(this);
        locationClient.setDefaultTimeout(20L, TimeUnit.SECONDS);
    }

}
