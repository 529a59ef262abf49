package com.evvazo.android.betdaqplus;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;

/**
 * Holds app-wide strings in static fields, set once in onCreate so other classes can read them
 * without a Context.
 */
public class EvvazoApp extends Application {

    public static String applicationName;
    public static String versionName;
    public static String mobileCloudSite;
    public static String baseUrlDownload;

    @Override
    public void onCreate() {
        super.onCreate();

        applicationName = getString(R.string.app_name);
        versionName = getString(R.string.versionName);
        mobileCloudSite = getString(R.string.mobileCloudUrl);
        baseUrlDownload = getString(R.string.baseUrlDownload);

        // Logs an uncaught exception, then hands it on to the platform's crash handling, which ends
        // the process.
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(applicationName, "Evvazo+ application crash", ex);
                if (platformHandler != null) {
                    platformHandler.uncaughtException(thread, ex);
                }
            }
        });

        Options options = new Options();
        options.appKey = getString(R.string.olApplicationKey);
        options.gcmSenderId = getString(R.string.gcmSender);

        OlAndroidLibrary.init(this, options);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true, so it reads true only until the first launch has written
        // false.
        boolean firstTime = prefs.getBoolean("firstLaunch", true);
        if (firstTime) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstLaunch", false);
            editor.commit();
        }
    }

}
