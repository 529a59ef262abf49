package com.pribelix.android.sdk.internal.settings;

import android.app.Application;
import android.provider.Settings.Secure;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

import standin.StandInSetup;

import static org.junit.Assert.*;

/** Storage and formatting rules of Settings, on its own fresh preferences. */
public class SettingsTest extends StandInSetup {
    private static final String KEY = "5e0c8a2f7d1b4c6e9a3f0b2d4c6e8a1f";

    private Settings freshSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The preference file is cleared first so values left by app start-up or earlier tests
        // cannot leak in.
        app.getSharedPreferences("OL_PREFERENCES_KEY", 0).edit().clear().commit();
        return Settings.getInstance(app);
    }

    @Test
    public void idsKeysAndTokensFollowTheirStorageRules() {
        Settings settings = freshSettings();
        settings.setAppKey(" 5E0C8A2F 7D1B4C6E9A3F0B2D4C6E8A1F ");
        assertEquals(KEY, settings.getAppKey());

        Secure.putString(settings.getContext().getContentResolver(), Secure.ANDROID_ID, "a1b2c3d4");
        // MD5 of the ANDROID_ID joined with the app key, then of the caller's own uuid joined with it.
        assertEquals("e91a62658242c9f3ebbe30c750b2b63a", settings.getDeviceUuid());
        settings.setDeviceUuidKey("own-uuid");
        assertEquals("b458e98ba2f195821fa16f51c6a0bfb6", settings.getDeviceUuid());

        // The tracking id is made on first read: "@OL@" plus enough characters for 32 in all.
        // After that it is stored, so later reads give the same id.
        String trackingId = settings.getTrackingId();
        assertTrue(trackingId.startsWith("@OL@"));
        assertEquals(32, trackingId.length());
        assertEquals(trackingId, settings.getTrackingId());

        settings.setDeviceToken("t1");
        // After the first token there is no previous token, which gives "" rather than null.
        assertEquals("", settings.getPreviousDeviceToken());
        settings.setDeviceToken("t2");
        // Setting the token it already holds must not push it into the previous slot, so "t1"
        // stays there.
        settings.setDeviceToken("t2");
        assertEquals("t1", settings.getPreviousDeviceToken());

        settings.setPortfolioAppKey("pk1");
        // An empty value does not overwrite a stored portfolio key or tracking id.
        settings.setPortfolioAppKey("");
        assertEquals("pk1", settings.getPortfolioAppKey());
        settings.setPrevPortfolioTrackingId("prev");
        settings.setPrevPortfolioTrackingId("");
        assertEquals("prev", settings.getPrevPortfolioTrackingId());
    }

    @Test
    public void timezoneAndLanguageAreFormattedAndTheKeyLowersAlikeInEveryLocale() {
        Settings settings = freshSettings();
        // Both defaults are JVM-wide, so they are restored in finally to keep them from leaking
        // into other tests.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // The offset is given in minutes with an explicit sign: +5:30 gives "+330", and -5:00
            // gives "-300".
            assertEquals("+330", settings.getTimeZoneOffSetFromGMT());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            assertEquals("-300", settings.getTimeZoneOffSetFromGMT());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            // A zero offset gives "-0", not "+0".
            assertEquals("-0", settings.getTimeZoneOffSetFromGMT());
            Locale.setDefault(new Locale("fil"));
            // The language is the first two letters of the code ("fil" gives "fi"); the root
            // locale gives "".
            assertEquals("fi", settings.getLanguage());
            Locale.setDefault(Locale.ROOT);
            assertEquals("", settings.getLanguage());
            Locale.setDefault(new Locale("tr"));
            // Lower-casing under the Turkish locale would turn "I" into a dotless "ı". The key
            // must still come out with a plain "i".
            settings.setAppKey("I" + KEY.substring(1));
            assertEquals("i" + KEY.substring(1), settings.getAppKey());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sessionEndClearsOnlyPerSessionState() {
        Settings settings = freshSettings();
        settings.setTrackingId("punter");
        settings.setPreviousTrackingId("old");
        settings.setPhash("ph1234");
        settings.setPushMessageOpened(true);
        settings.setAppOpenInterstitialShown(true);
        String sessionId = settings.getSessionId();
        // This clears phash, the previous tracking id and both flags, and starts a new session id,
        // but keeps the tracking id.
        settings.updateSettingsForSessionEnd();
        assertEquals("", settings.getPhash());
        assertEquals("", settings.getPreviousTrackingId());
        assertEquals("punter", settings.getTrackingId());
        assertFalse(settings.isPushMessageOpened());
        assertFalse(settings.isAppOpenInterstitialShown());
        assertNotEquals(sessionId, settings.getSessionId());

        // The library counts as installed with the app when within 24 hours of it.
        assertTrue(settings.isDateWithinTwentyFourHoursOfDate(1000L, 1000L + 86399999L));
        // The bound is exclusive: 86,400,000 ms, exactly 24 hours, is no longer within.
        assertFalse(settings.isDateWithinTwentyFourHoursOfDate(1000L, 1000L + 86400000L));
    }
}
