package com.pribelix.android.sdk.internal.network;

import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInSetup;

import static org.junit.Assert.*;

/** Which fields the payloads carry, and when the optional ones are left out. */
public class PayloadBuilderTest extends StandInSetup {

    @Test
    public void optionalFieldsAppearOnlyWhenSet() throws Exception {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        PayloadBuilder builder = new PayloadBuilder(settings);
        // With a null device object and no previous tracking id or portfolio key stored, those
        // optional fields are left out rather than sent empty.
        JSONObject plain = builder.constructPayloadObject(null, "ph", 3, 4);
        assertFalse(plain.has("device"));
        assertFalse(plain.has("prev_tracking_id"));
        assertFalse(plain.has("portfolio_app_key"));
        // Until a portfolio app key is set, the interstitial body holds an empty object.
        assertEquals(0, builder.constructGetInterstitialBodyContent().getJSONObject("interstitial").length());
        assertEquals("1.3.6", plain.getString("lv"));
        assertEquals(settings.getSessionId(), plain.getString("sid"));
        // The install time is compared as text, so it must go into the payload as a string, not a
        // number.
        assertEquals(Long.toString(settings.getLibraryInstallTime()), plain.get("lit"));
        assertTrue(plain.get("acit") instanceof String);

        settings.setPreviousTrackingId("old");
        settings.setPortfolioAppKey("pk");
        settings.setPrevPortfolioTrackingId("prev-portfolio");
        // The same builder sees settings changed after it was made, so it reads them each time it
        // builds.
        JSONObject full = builder.constructPayloadObject(builder.constructDeviceJsonObject(), "ph", 3, 4);
        assertEquals("android", full.getJSONObject("device").getString("os_name"));
        assertEquals("old", full.getString("prev_tracking_id"));
        assertEquals("pk", full.getString("portfolio_app_key"));
        assertEquals("prev-portfolio", full.getString("prev_portfolio_tracking_id"));
        // The interstitial body names the key in camelCase, unlike the snake_case payload field.
        assertEquals("pk", builder.constructGetInterstitialBodyContent().getJSONObject("interstitial").getString("portfolioAppKey"));
    }

    @Test
    public void registerAndUnregisterDifferInTypeAndPlatform() throws Exception {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        PayloadBuilder builder = new PayloadBuilder(settings);
        // An empty old token leaves old_devicetoken out.
        JSONObject register = builder.constructRegisterPayloadObject("new", "", "ph", null);
        assertFalse(register.has("old_devicetoken"));
        assertEquals("register", register.getString("type"));
        assertEquals(settings.getPlatform(), register.getString("platform"));

        JSONObject unregister = builder.constructUnRegisterPayloadObject("new", "old", "ph");
        assertEquals("old", unregister.getString("old_devicetoken"));
        assertEquals("unregister", unregister.getString("type"));
        // Unregister sends the manufacturer as its platform, whereas register sends getPlatform().
        assertEquals(settings.getManufacturer(), unregister.getString("platform"));
    }
}
