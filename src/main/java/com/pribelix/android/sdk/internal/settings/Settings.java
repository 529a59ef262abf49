/*
 * Holds the SDK's per-app state in one shared instance, split between values persisted in a
 * private SharedPreferences file and values kept only in memory for the current process. Persisted
 * values, such as the app key, device id, tracking ids, device tokens, session totals and the
 * scheduled local notification map, are read from preferences on each get and written with apply.
 * In-memory values, such as the session id, phash, previous portfolio tracking id and per-session
 * flags, are cleared together by updateSettingsForSessionEnd. Device and app facts come from Build
 * and PackageManager, and the OS name, app version, app name and install times are cached after
 * their first lookup.
 */
package com.pribelix.android.sdk.internal.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Settings
 */
public class Settings {

    /**
     * Backing store for every persisted value below, opened once in the constructor from the
     * application context.
     */
    private SharedPreferences preferences;

    /**
     * Preference keys; a value stored under one of these names is only found again under the same
     * name, so changing a key leaves earlier data unread.
     */
    private static final String DEVICE_UUID_KEY = "OL_DEVICE_UUID";
    private static final String APP_KEY_KEY = "OL_APP_KEY";
    private static final String DEVICE_TOKEN_KEY = "OL_DEVICE_TOKEN";
    private static final String TRACKING_ID_KEY = "OL_TRACKING_ID";
    private static final String PREVIOUS_TRACKING_ID_KEY = "OL_PREVIOUS_TRACKING_ID";
    private static final String SCHEDULED_LOCAL_NOTIFICATIONS_KEY = "OL_SCHEDULED_LOCAL_NOTIFICATIONS";
    private static final String SESSION_COUNT_KEY = "OL_SESSION_COUNT";
    private static final String TOTAL_SESSION_LENGTH_KEY = "OL_TOTAL_SESSION_LENGTH";
    private static final String PREV_DEVICE_TOKEN_KEY = "OL_PREV_DEVICE_TOKEN";
    private static final String PORTFOLIO_TRACKING_ID_KEY = "OL_PORTFOLIO_TRACKING_ID";
    private static final String PORTFOLIO_APP_KEY_KEY = "OL_PORTFOLIO_APP_KEY";
    private static final String LIBRARY_INSTALL_DATE_KEY = "OL_LIBRARY_INSTALL_DATE";
    private static final String FIRST_APP_OPEN_OCCURRED_KEY = "OL_FIRST_APP_OPEN_OCCURRED";

    private static final String ANDROID_PLATFORM = "android";
    private static final String KINDLE_PLATFORM = "kindle";
    private static final String AMAZON_MANUFACTURER = "amazon";

    private static final String PRIBELIX_GENERATED_TRACKING_ID_PREFIX = "@OL@";

    /**
     * Created lazily by getInstance and then reused for the rest of the process.
     */
    private static Settings instance;

    private Context context;
    /**
     * Starts empty and is set back to empty at each session end.
     */
    private String phash = "";
    /**
     * Null means the current session has no id yet; getSessionId creates one on demand.
     */
    private String mSessionId;
    private Activity currentActivity;
    /**
     * Kept in memory only, so it is lost on process restart as well as cleared at session end.
     */
    private String prevPortfolioTrackingId;
    /**
     * Latched true by isFirstAppOpenSession and cleared only by resetFirstAppOpenSession.
     */
    private boolean firstAppOpenSession;
    private boolean pushMessageOpened;
    private boolean appOpenInterstitialShown;
    /**
     * Null until getOsName first runs; appVersion and appName below use the same lazy pattern.
     */
    private String osName;
    private String appVersion;
    private String appName;
    /**
     * Zero means not loaded yet, so each install time is fetched once and then served from the
     * field.
     */
    private long libraryInstallTime;
    private long appCleanInstallTime;

    private static final String OL_INTERNAL_PREFS_FILE_NAME = "OL_PREFERENCES_KEY";

    private Settings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(OL_INTERNAL_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used, reduced to the application context so the singleton
     * does not keep an Activity alive; later calls return the same instance whatever context they
     * pass.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Overwrites any stored device id, generated or supplied, with a value derived from the
     * client's id and the current app key; getAppKey returns null here if setAppKey has not run
     * yet.
     */
    public void setDeviceUuidKey (String clientsOwnDeviceUuid) {

        // Convert the supplied device uuid
        String deviceUuid = DeviceUuidService.convertClientsOwnDeviceUuid(clientsOwnDeviceUuid, getAppKey());

        // Persist value
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEVICE_UUID_KEY, deviceUuid);
        editor.apply();

        // Diagnostics logging
        Logger.d("OlAndroidLibrary: Modified version of Client Device Id - " + DEVICE_UUID_KEY);

    }

    /**
     * On first use the id is generated from the app key and context and persisted, so later calls
     * return the same value until setDeviceUuidKey replaces it.
     */
    public String getDeviceUuid() {

        String theDeviceUuid = null;
        if (preferences.contains(DEVICE_UUID_KEY) == false) {

            // If user has not supplied their own device uuid then generate one
            theDeviceUuid = DeviceUuidService.generateHashDeviceUUID(getAppKey(), getContext());

            // Persist value
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DEVICE_UUID_KEY, theDeviceUuid);
            editor.apply();

        } else {

            // If there is already a value for deviceUuid in preferences we can just return that
            theDeviceUuid = preferences.getString(DEVICE_UUID_KEY, null);
        }

        return theDeviceUuid;
    }

    /**
     * @return Android application context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * @return Library initialise appKey
     */
    public String getAppKey() {
        // Null until setAppKey has stored a key.
        return preferences.getString(APP_KEY_KEY, null);
    }

    public void setAppKey(String newAppKey) {

        // Only the normalised form is stored; the raw argument is not kept.
        String theNormalisedKey = normalizeAppKey(newAppKey);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(APP_KEY_KEY, theNormalisedKey);
        editor.apply();

    }

    public static String normalizeAppKey(String newAppKey) {
        
        // Trims, lower-cases the same in every locale, and then removes any remaining spaces. For
        // example, " My Key " becomes "mykey". A null key throws NullPointerException.
        return newAppKey.trim().toLowerCase(Locale.ENGLISH).replaceAll(" ", "");
    }

    /**
     * sets the current activity running in the application.
     * @param activity current activity
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }
    
    /**
     * gets the current activity running in the application.
     * @return current activity
     */
    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    /**
     * sets the current push hash present in a push message.
     * @param newHash push hash
     */
    public void setPhash(String newHash) {
        this.phash = newHash;
    }

    /**
     * gets the current phash
     * @return phash
     */
    public String getPhash() {
        return phash;
    }

    /**
     * Returns the same cached value as getOsName, either "kindle" or "android".
     */
    public String getPlatform() {
        return this.getOsName();
    }

    /**
     * Keeps just the first two characters of the default locale's language, lower-cased, and
     * returns an empty string when the language has fewer than two characters.
     */
    public String getLanguage() {

        String tempString = Locale.getDefault().getLanguage();

        if (tempString == null || tempString.length() < 2) {

            tempString = "";
        } else {

            tempString = tempString.substring(0, 2).toLowerCase();
        }

        return tempString;
    }

    /**
     * Sums the raw zone offset and the daylight saving offset in milliseconds and renders them as
     * signed minutes.
     */
    public String getTimeZoneOffSetFromGMT() {

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = new GregorianCalendar(tz, Locale.getDefault());

        Integer offsetFromGMT = cal.get(Calendar.ZONE_OFFSET);
        Integer offsetDayLightSavings = cal.get(Calendar.DST_OFFSET);

        String sign = "+";
        Integer offSetInMinutes = 0;

        // For example, a zone of +5:30 gives 19800000 ms, so the result is "+330"; a zone of -3:00
        // gives -180 minutes, negated to "-180"; an offset of exactly zero takes the else branch
        // and yields "-0".
        if (offsetFromGMT + offsetDayLightSavings > 0) {

            sign = "+";
            offSetInMinutes = (offsetFromGMT + offsetDayLightSavings) / (60 * 1000);

        } else {

            sign = "-";
            offSetInMinutes = (offsetFromGMT + offsetDayLightSavings) / (60 * 1000);
            offSetInMinutes = offSetInMinutes * -1;
        }

        return sign + Integer.toString(offSetInMinutes);
    }

    /**
     * Returns the stored tracking id, creating and persisting one on first use or after
     * resetTrackingId.
     */
    public String getTrackingId() {

        // Check in case we have tracking Id in preferences
        if (!preferences.contains(TRACKING_ID_KEY)) {

            // Generate a UUID to use as new trackingId
            String result = UUID.randomUUID().toString().replace("-", "");
            // Prefix marks the tracking id as generated by the library
            result = PRIBELIX_GENERATED_TRACKING_ID_PREFIX + result.substring(PRIBELIX_GENERATED_TRACKING_ID_PREFIX.length());

            this.setTrackingId(result);
        }

        // The id was written with apply just above, and SharedPreferences serves the pending value
        // from memory, so the new id is returned here.
        return preferences.getString(TRACKING_ID_KEY, "");
    }

    public void setTrackingId(String newTrackingId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TRACKING_ID_KEY, newTrackingId);
        editor.apply();
    }

    /**
     * After removal, the next getTrackingId generates and stores a fresh id.
     */
    public void resetTrackingId() {
        if (preferences.contains(TRACKING_ID_KEY)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(TRACKING_ID_KEY);
            editor.apply();
        }
    }

    /**
     * Returns an empty string when none is stored, including after a session end removes it.
     */
    public String getPreviousTrackingId() {
        return preferences.getString(PREVIOUS_TRACKING_ID_KEY, "");
    }

    public void setPreviousTrackingId(String currentTrackingId) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREVIOUS_TRACKING_ID_KEY, currentTrackingId);
        editor.apply();
    }

    /**
     * Called only from updateSettingsForSessionEnd, so the previous tracking id is persisted but
     * lasts only until the session ends.
     */
    private void resetPreviousTrackingId() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREVIOUS_TRACKING_ID_KEY);
        editor.apply();
    }

    /**
     * Computed once from the manufacturer: a manufacturer of "amazon" in any case gives "kindle",
     * anything else gives "android".
     */
    public String getOsName() {

        if (this.osName == null) {

            if (this.getManufacturer().equalsIgnoreCase(AMAZON_MANUFACTURER)) {

                this.osName = KINDLE_PLATFORM;
            } else {

                this.osName = ANDROID_PLATFORM;
            }
        }

        return this.osName;
    }

    /**
     * A null or empty manufacturer becomes "unknown"; the result is lower-cased with the default
     * locale, and any failure is logged and also returns "unknown".
     */
    public String getManufacturer() {

        try {
            String tempString = Build.MANUFACTURER;
            if (tempString == null) {
                tempString = "unknown";
            }
            if (tempString.length() == 0) {
                tempString = "unknown";
            }
            return tempString.toLowerCase();

        } catch (Exception error) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Manufacturer: ", error);
            return "unknown";
        }
    }

    /**
     * Same null and empty handling as getManufacturer, and underscores become dots, so a release
     * of "7_1" is returned as "7.1".
     */
    public String getOsVersion() {

        try {
            String tempString = Build.VERSION.RELEASE;
            if (tempString == null) {
                tempString = "unknown";
            }
            if (tempString.length() == 0) {
                tempString = "unknown";
            }
            tempString = tempString.toLowerCase();
            tempString = tempString.replace("_", ".");
            return tempString;

        } catch (Exception error) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting OS Version: ", error);
            return "unknown";
        }
    }

    /**
     * Unlike getManufacturer, the model is returned as is, with no null or case handling.
     */
    public String getDeviceType() {
        try {
            return Build.MODEL;
        } catch (Exception error) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Type: ", error);
            return "unknown";
        }
    }

    public String getDeviceVersion() {
        try {
            return Build.PRODUCT;
        } catch (Exception error) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Version: ", error);
            return "unknown";
        }
    }

    /**
     * Reads the package's firstInstallTime once and caches it; a missing package surfaces as
     * NameNotFoundException to the caller.
     */
    public long getAppCleanInstallTime()
            throws PackageManager.NameNotFoundException {
        if (this.appCleanInstallTime == 0L) {
            this.appCleanInstallTime = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).firstInstallTime;
        }

        return this.appCleanInstallTime;
    }

    /**
     * The first call in the library's lifetime stores the current time, so later runs read back
     * that same value once and cache it.
     */
    public long getLibraryInstallTime() {
        if (this.libraryInstallTime == 0L) {
            // A stored 0 is treated as absent, and the current time is saved in its place.
            this.libraryInstallTime = this.preferences.getLong(LIBRARY_INSTALL_DATE_KEY, 0L);
            if (this.libraryInstallTime == 0L) {
                this.libraryInstallTime = System.currentTimeMillis();
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putLong(LIBRARY_INSTALL_DATE_KEY, this.libraryInstallTime);
                editor.apply();
            }
        }

        return this.libraryInstallTime;
    }

    /**
     * A new random UUID is created lazily and kept until updateSettingsForSessionEnd clears it, so
     * every call within one session returns the same id.
     */
    public String getSessionId() {
        if (this.mSessionId == null) {
            this.mSessionId = UUID.randomUUID().toString();
        }
        return this.mSessionId;
    }

    /**
     * Clears all per-session state so the next session starts fresh: a new session id on demand,
     * no previous tracking ids, no push or interstitial flags, the first-open latch released and
     * an empty phash.
     */
    public void updateSettingsForSessionEnd() {
        resetSessionId();
        resetPrevPortfolioTrackingId();
        resetPreviousTrackingId();
        this.appOpenInterstitialShown = false;
        this.pushMessageOpened = false;
        resetFirstAppOpenSession();
        //reset phash

        setPhash("");
    }

    void resetPrevPortfolioTrackingId() {
        this.prevPortfolioTrackingId = null;
    }

    void resetSessionId() {
        this.mSessionId = null;
    }

    /**
     * An empty key is ignored, and a key equal to the stored one skips the write; a null key
     * throws NullPointerException on the length check.
     */
    public void setPortfolioAppKey(String portfolioAppKey) {

        if (portfolioAppKey.length() > 0 && portfolioAppKey.equals(getPortfolioAppKey()) == false) {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PORTFOLIO_APP_KEY_KEY, portfolioAppKey);
            editor.apply();
        }
    }

    public String getPortfolioAppKey() {
        return preferences.getString(PORTFOLIO_APP_KEY_KEY, null);
    }

    public void resetPortfolioAppKey() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PORTFOLIO_APP_KEY_KEY);
        editor.apply();
    }

    public void setPortfolioTrackingId(String portfolioTrackingId) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PORTFOLIO_TRACKING_ID_KEY, portfolioTrackingId);
        editor.apply();

    }

    /**
     * Returns an empty string rather than null when none is stored, unlike getPortfolioAppKey.
     */
    public String getPortfolioTrackingId() {
        return preferences.getString(PORTFOLIO_TRACKING_ID_KEY, "");
    }

    public String getPrevPortfolioTrackingId() {
        return this.prevPortfolioTrackingId;
    }

    /**
     * An empty id is ignored, so an earlier value survives; a null id throws NullPointerException.
     */
    public void setPrevPortfolioTrackingId(String trackingId) {

        if (trackingId.equals("") == false) {
            this.prevPortfolioTrackingId = trackingId;
        }
    }

    /**
     * Persisted flag that stops first-app-open from being reported again once it has been
     * reported.
     */
    boolean isFirstAppOpenOccurred() {
        return this.preferences.getBoolean(FIRST_APP_OPEN_OCCURRED_KEY, false);
    }

    void setIsFirstAppOpenOccurred(boolean isFirstAppOpenOccurred) {

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(FIRST_APP_OPEN_OCCURRED_KEY, isFirstAppOpenOccurred);
        editor.apply();

    }

    /**
     * Becomes true only when the library was set up within 24 hours of the app's first install and
     * no first app open has been recorded yet; the persisted flag is then set, so later sessions
     * never qualify again. Once true it stays true until the session-end reset, and a package
     * lookup failure is logged and leaves the result false.
     */
    public Boolean isFirstAppOpenSession() {

        if (!firstAppOpenSession) {
            try {
                if (isDateWithinTwentyFourHoursOfDate(getAppCleanInstallTime(), getLibraryInstallTime()) && !isFirstAppOpenOccurred()) {
                    setIsFirstAppOpenOccurred(true);
                    firstAppOpenSession = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.d(e.toString());
            }
        }

        return firstAppOpenSession;
    }

    void resetFirstAppOpenSession() {

        firstAppOpenSession = false;
    }

    /**
     * True whenever the library time is less than 24 hours after the app time, including any
     * library time earlier than the app time; for example, an app install at 0 and a library
     * install at 90000000 gives false.
     */
    boolean isDateWithinTwentyFourHoursOfDate(long appInstallTime, long libraryInstallTime) {
        boolean retval = false;
        if (libraryInstallTime < appInstallTime + 86400000L) {
            retval = true;
        }

        return retval;
    }

    /**
     * Cached after the first lookup; any failure caches "1.0" instead, so the lookup is never
     * retried.
     */
    public String getAppVersion() {
        if (appVersion == null) {

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (Exception error) {
                appVersion = "1.0";
                Logger.d("OlAndroidLibrary: ###ERROR### - Problems getting App Version Name");
            }
        }

        return appVersion;
    }

    /**
     * Queries the package on every call without caching, and turns a lookup failure into an
     * unchecked RuntimeException rather than a fallback.
     */
    public String getAppVersionName() {

        try {
            final PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Looks up the application label once and caches it, falling back to "(unknown)" when the
     * package lookup fails.
     */
    public String getAppName() {
        if (appName == null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                applicationInfo = null;
            }
            this.appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
        }
        return appName;
    }

    /**
     * adds a new scheduled local notification intent to the preferences
     *
     * @param i notification intent
     */
    public void addScheduledLocalNotificationId(Intent i) {
        JSONObject localNotifications = getScheduledLocalNotifications();
        JSONObject scheduledLocalNotification;
        try {
            scheduledLocalNotification = new JSONObject();

            Bundle extras = i.getExtras();
            for (Iterator<?> iterator = extras.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                scheduledLocalNotification.put(key, extras.get(key));
            }

            String localNotificationId = (String) extras.get(LocalNotificationBroadcastReceiver.NOTIFICATION_ID);

            localNotifications.put(localNotificationId, scheduledLocalNotification);

        } catch (JSONException e) {
            Logger.e("addScheduledLocalNotificationId json error", e);
        }

        setScheduledLocalNotifications(localNotifications);
    }

    /**
     * Replaces the whole stored map with the serialised object.
     */
    void setScheduledLocalNotifications(JSONObject localNotifications) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, localNotifications.toString());
        editor.apply();
    }

    /**
     * Throws JSONException when no entry exists for the id, and the cast assumes each stored value
     * is a JSON object, as addScheduledLocalNotificationId writes it.
     */
    public JSONObject getScheduledNotification(String localNotificationId) throws JSONException {

        JSONObject localNotifications = getScheduledLocalNotifications();
        return (JSONObject) localNotifications.get(localNotificationId);
    }

    public JSONObject getScheduledLocalNotifications() {

        JSONObject scheduledLocalNotifications = null;
        try {
            // An absent key parses as an empty object. Corrupt data is overwritten with an empty
            // object, which is returned.
            scheduledLocalNotifications = new JSONObject(preferences.getString(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, "{}"));
        } catch (JSONException e) {
            Logger.e("Scheduled local notifications data corrupted, reseting it's data.");
            scheduledLocalNotifications = new JSONObject();
            setScheduledLocalNotifications(scheduledLocalNotifications);
        }

        return scheduledLocalNotifications;
    }

    public void clearAllScheduledLocalNotifications() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SCHEDULED_LOCAL_NOTIFICATIONS_KEY);
        editor.apply();
    }

    /**
     * Read, modify and write back; an id that is not present leaves the map unchanged, though it
     * is still rewritten.
     */
    public void removeScheduledLocalNotification(String notificationId) {

        JSONObject localNotifications = getScheduledLocalNotifications();
        localNotifications.remove(notificationId);
        setScheduledLocalNotifications(localNotifications);
    }

    public boolean isPushMessageOpened() {
        return pushMessageOpened;
    }

    public boolean isAppOpenInterstitialShown() {
        return appOpenInterstitialShown;
    }

    public void setPushMessageOpened(boolean pushMessageOpened) {
        this.pushMessageOpened = pushMessageOpened;
    }

    public void setAppOpenInterstitialShown(boolean appOpenInterstitialShown) {
        this.appOpenInterstitialShown = appOpenInterstitialShown;
    }

    public int getSessionCount() {

        return preferences.getInt(SESSION_COUNT_KEY, 0);
    }

    /**
     * Read-then-write of the stored count, so each call adds exactly one to whatever is stored
     * now.
     */
    public void incrementSessionCount() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SESSION_COUNT_KEY, getSessionCount() + 1);
        editor.apply();

    }

    public int getTotalSessionLength() {

        return preferences.getInt(TOTAL_SESSION_LENGTH_KEY, 0);
    }

    /**
     * Adds the given seconds to the stored total; negative values lower it, and the int total
     * wraps past Integer.MAX_VALUE.
     */
    public void incrementTotalSessionLength(int seconds) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TOTAL_SESSION_LENGTH_KEY, getTotalSessionLength() + seconds);
        editor.apply();
    }

    public String getDeviceToken() {

        String deviceToken = preferences.getString(DEVICE_TOKEN_KEY, "");
        return deviceToken;
    }

    /**
     * When a different token is already stored, the old one is saved first as the previous token;
     * a first token, or the same token again, leaves the previous token untouched.
     */
    public void setDeviceToken(String deviceToken) {

        if (preferences.contains(DEVICE_TOKEN_KEY)) {
            String currentDeviceToken = getDeviceToken();
            if (currentDeviceToken.equals(deviceToken) == false) {
                Logger.d("OlAndroidLibrary: Old registration Id is: " + currentDeviceToken);
                setPreviousDeviceToken(currentDeviceToken);
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEVICE_TOKEN_KEY, deviceToken);
        editor.apply();
    }

    public String getPreviousDeviceToken() {

        String previousDeviceToken = preferences.getString(PREV_DEVICE_TOKEN_KEY, "");
        return previousDeviceToken;
    }

    /**
     * Private, so the previous token changes only through setDeviceToken.
     */
    private void setPreviousDeviceToken(String previousDeviceToken) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREV_DEVICE_TOKEN_KEY, previousDeviceToken);
        editor.apply();
    }

}
