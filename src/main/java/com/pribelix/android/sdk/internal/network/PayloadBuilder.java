/*
 * Builds the JSON request bodies for sessions, app events, push register and unregister, tags,
 * geolocation updates and interstitial content. Each body is filled from the shared Settings given
 * to the constructor plus caller-supplied values such as phash or tokens. Most builders go through
 * insertCommonPayloadData or insertSessionIdAndLibraryVersion, which append portfolio keys,
 * library version and session id as they stand in settings at the moment of the call. Failure
 * handling differs: several builders return null on JSONException, constructPayloadObject and
 * constructSetTagPayloadObject log and return whatever was filled so far, and
 * constructGetInterstitialBodyContent throws to its caller.
 */
package com.pribelix.android.sdk.internal.network;

import android.content.pm.PackageManager;
import android.location.Location;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {

    /**
     * Every identifier and device value the builders send is read from here at each call; nothing
     * is cached in this class.
     */
    private Settings settings;

    public PayloadBuilder(Settings settings) {
        this.settings = settings;
    }

    /**
     * Returns getContent true plus an interstitial object that is always present but stays empty
     * when no portfolio app key is set. Unlike the other builders it uses camelCase keys and lets
     * JSONException reach the caller.
     */
    public JSONObject constructGetInterstitialBodyContent() throws JSONException {
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("getContent", true);

        String portfolioAppKey = settings.getPortfolioAppKey();

        JSONObject interstitialContent = new JSONObject();
        if (portfolioAppKey != null) {
            interstitialContent.put("portfolioAppKey", portfolioAppKey);
            interstitialContent.put("portfolioTrackingId", settings.getPortfolioTrackingId());
        }

        jsonPayload.put("interstitial", interstitialContent);
        return jsonPayload;
    }

	/**
	 * Returns null instead of a partly filled object if any put throws. Passing that null to
	 * constructPayloadObject leaves the device key out, since org.json's put with a null value
	 * removes the key.
	 */
	public JSONObject constructDeviceJsonObject() {
		JSONObject device = null;
		try {
			device = new JSONObject();

			device.put("os_name", settings.getOsName());
			device.put("manufacturer", settings.getManufacturer());
			device.put("type", settings.getDeviceType());
			device.put("version", settings.getDeviceVersion());
            device.put("os_version", settings.getOsVersion());

		} catch (JSONException e) {
			device = null;
		}
		return device;
	}

	/**
	 * Failures are only logged at warn level, so the returned session payload can lack every key
	 * after the one that failed. lit, and acit via insertCommonPayloadData, are sent as decimal
	 * strings: an install time of 1700 becomes "1700".
	 */
	public JSONObject constructPayloadObject(JSONObject device, String phash,
			int sessionLength, int averageSessionLength) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("platform", settings.getPlatform());
			payload.put("device", device);
			payload.put("phash", phash);
			payload.put("app_version", settings.getAppVersion());
			payload.put("app_build", settings.getAppVersionName());
			payload.put("device_id", settings.getDeviceUuid());
			payload.put("app_key", settings.getAppKey());
			payload.put("tracking_id", settings.getTrackingId());
			// prev_tracking_id is omitted while the stored previous id is empty; every builder
			// that sends this key repeats the same check.
			if (!settings.getPreviousTrackingId().equals("")) {
				payload.put("prev_tracking_id", settings.getPreviousTrackingId());
			}
			payload.put("app_name", settings.getAppName());
			payload.put("timezone", settings.getTimeZoneOffSetFromGMT());
			payload.put("language", settings.getLanguage());
			payload.put("session_length", sessionLength);
			payload.put("average_session_length", averageSessionLength);
			payload.put("lit", Long.toString(settings.getLibraryInstallTime()));
			
			insertCommonPayloadData(payload);
		} catch (JSONException je) {
            Logger.w(je.toString());
		}
		return payload;   
	}
	
	/**
	 * Any JSONException from this method's own puts yields null, while failures inside
	 * insertCommonPayloadData are only logged and leave the event body intact.
	 */
	public JSONObject constructAppEventPayloadObject(String eventType, String eventLabel, String pHash) {
		JSONObject payload = null;
		try {
			payload = new JSONObject();
			payload.put("event_type", eventType);
			payload.put("event_label", eventLabel);
			payload.put("device_id", settings.getDeviceUuid());
			payload.put("app_key", settings.getAppKey());
			payload.put("phash", pHash);
			payload.put("tracking_id", settings.getTrackingId());
			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")){
				payload.put("prev_tracking_id", prev_trackingID);
			}
			insertCommonPayloadData(payload);

		} catch (JSONException e) {
			payload = null;
		}
		return payload;
	}

	/**
	 * Register and unregister use unseparated keys (appkey, devicetoken, trackingid) where the
	 * other builders use underscores. An empty old token omits old_devicetoken; a null tags list
	 * omits tags, and an empty list sends an empty array.
	 */
	public JSONObject constructRegisterPayloadObject(String deviceToken,
			String old_deviceToken, String phash, List<JSONObject> tags) {
		JSONObject payload = null;
		try {
			payload = new JSONObject();
			payload.put("platform", settings.getPlatform());
			payload.put("appkey", settings.getAppKey());
			payload.put("devicetoken", deviceToken);

			if (!old_deviceToken.equals("")) {
				payload.put("old_devicetoken", old_deviceToken);
			}

			payload.put("trackingid", settings.getTrackingId());

			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")){
				payload.put("prev_tracking_id", prev_trackingID);
			}

			// The type value is what tells this body apart from the unregister body, which
			// otherwise carries nearly the same keys.
			payload.put("type", "register");
			payload.put("phash", phash);
			payload.put("device_id", settings.getDeviceUuid());
			
			//tags
			if (tags != null){
                // Wrapped in a JSONArray, as in the batch builder, so the tags go as an array.
                payload.put("tags", new JSONArray(tags));
            }

			insertCommonPayloadData(payload);
		} catch (JSONException e) {
			payload = null;
		}
		return payload;
	}

	/**
	 * Same shape as the register body, but without tags and with type set to unregister; any
	 * JSONException yields null.
	 */
	public JSONObject constructUnRegisterPayloadObject(String deviceToken,
			String old_deviceToken, String phash) {
		JSONObject payload = null;
		try {
			payload = new JSONObject();
			payload.put("appkey", settings.getAppKey());
			payload.put("devicetoken", deviceToken);
			
			if (!old_deviceToken.equals("")) {
				payload.put("old_devicetoken", old_deviceToken);
			}
			
			payload.put("trackingid", settings.getTrackingId());
			
			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")){
				payload.put("prev_tracking_id", prev_trackingID);
			}
			
			payload.put("type", "unregister");
			payload.put("platform", settings.getManufacturer());
			payload.put("phash", phash);
			payload.put("device_id", settings.getDeviceUuid());
			
			insertCommonPayloadData(payload);
		} catch (JSONException e) {
			payload = null;
		}
		return payload;
	}
	
	/**
	 * Nests platform, timezone and language under deviceData; the geolocation builder calls it so
	 * that its outer wrapper carries these values.
	 */
	void insertBasicDeviceData(JSONObject json) throws JSONException{
		JSONObject deviceDataJson = new JSONObject();
		deviceDataJson.put("platform", settings.getPlatform());
		deviceDataJson.put("timezone", settings.getTimeZoneOffSetFromGMT());
		deviceDataJson.put("language", settings.getLanguage());

		json.put("deviceData", deviceDataJson);

	}

	/**
	 * Swallows both failure kinds with a debug log, so callers never see an error from the common
	 * fields and simply send without them.
	 */
	void insertCommonPayloadData (JSONObject payload){
		try{
			try{
				insertSessionIdAndLibraryVersion(payload);
				// Only this call can raise NameNotFoundException. If it does, acit is left out,
				// while the portfolio keys, lv and sid are already in place.
				payload.put("acit", Long.toString(settings.getAppCleanInstallTime()));
			}catch (PackageManager.NameNotFoundException e){
				Logger.d(e.toString());
			}
		}catch (JSONException je){
			Logger.d(je.toString());
		}
	}

	/**
	 * Adds nothing unless a portfolio app key is set. portfolio_tracking_id disappears if it is
	 * null, because put removes the key, and prev_portfolio_tracking_id is added only when it is
	 * non-null.
	 */
	public void insertPortfolioAppKeyAndPortfolioTrackingId (JSONObject payload) throws JSONException{
		String portfolioAppKey = settings.getPortfolioAppKey();
		if (portfolioAppKey != null) {
            payload.put("portfolio_app_key", portfolioAppKey);

            String portfolioTrackingId = settings.getPortfolioTrackingId();
            payload.put("portfolio_tracking_id", portfolioTrackingId);

			String prevPortfolioTrackingId = settings.getPrevPortfolioTrackingId();
			if (prevPortfolioTrackingId != null) {
				payload.put("prev_portfolio_tracking_id", prevPortfolioTrackingId);
			}
        }
	}

	/**
	 * Every payload passing through here reports the library version.
	 */
	void insertSessionIdAndLibraryVersion(JSONObject json) throws JSONException {
		// The portfolio fields go first, so a JSONException there skips lv and sid as well.
		insertPortfolioAppKeyAndPortfolioTrackingId(json);
		json.put("lv", OlAndroidLibrary.VERSION_NUMBER);
		json.put("sid", settings.getSessionId());
	}
	
	/**
	 * Builds two levels. Location, tracking ids and phash go into the inner payload, while
	 * group_id (the app key), type geo, portfolio keys, lv, sid and deviceData sit on the returned
	 * outer object. A NaN or infinite coordinate makes put throw, and the whole result becomes
	 * null.
	 */
	public JSONObject constructGeoLocationUpdatePayloadObject(Location location, String pHash, LocationSettings mLocSettings){
		JSONObject payload = null;
		JSONObject json = null;
		try {
			payload = new JSONObject();
			json = new JSONObject();
			payload.put("acc", location.getAccuracy());
			payload.put("alt", location.getAltitude());
			payload.put("lat", location.getLatitude());
			payload.put("long", location.getLongitude());

			payload.put("tracking_id", settings.getTrackingId());
			
			// The flag is set only when today's polls strictly exceed the limit. With a limit of
			// 10, ten polls send nothing and eleven send the string "true". A null mLocSettings
			// skips the check entirely.
			if (mLocSettings != null && mLocSettings.getPollsToday() > mLocSettings.maxGpsRequestsPerDay ) {
				payload.put("max_gps_request_exceeded", "true");
			}
            String prev_trackingID = settings.getPreviousTrackingId();
            if (!prev_trackingID.equals("")){
                payload.put("prev_tracking_id", prev_trackingID);
            }
			payload.put("phash", pHash);

			json.put("payload", payload);
			json.put("group_id",settings.getAppKey());
			json.put("type","geo");
			insertSessionIdAndLibraryVersion(json);
			insertBasicDeviceData(json);
		} catch (JSONException e) {
			json = null;
		}
		return json;
	}
	
	/**
	 * Uses insertSessionIdAndLibraryVersion rather than insertCommonPayloadData, so acit is not
	 * sent. On JSONException the partly built object is returned after a debug log.
	 */
	public JSONObject constructSetTagPayloadObject(String tagName, String tagValue, String tagType, String pHash){
		JSONObject payload = new JSONObject();
		try {
			payload.put("name", tagName);
			payload.put("value", tagValue);
			payload.put("type", tagType);
			payload.put("tracking_id", settings.getTrackingId());
			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")){
				payload.put("prev_tracking_id", prev_trackingID);
			}
			payload.put("app_key", settings.getAppKey());
			payload.put("phash", pHash);
			insertSessionIdAndLibraryVersion(payload);
		} catch (JSONException e) {
			Logger.d(e.toString());
		}
		return payload;
	}

	/**
	 * Unlike the single-tag builder, this adds no session id, library version or portfolio data. A
	 * null tags list omits the key, and any JSONException yields null.
	 */
	public JSONObject constructBatchSetTagPayloadObject(List<JSONObject> tags, String pHash){
		JSONObject payload = null;
		try {
			payload = new JSONObject();
			if (tags != null){
				payload.put("tags", new JSONArray(tags));
			}
			payload.put("tracking_id", settings.getTrackingId());
			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")){
				payload.put("prev_tracking_id", prev_trackingID);
			}
			payload.put("app_key", settings.getAppKey());
			payload.put("phash", pHash);
		} catch (JSONException e){
			payload = null;
		}
		return payload;
	}
}
