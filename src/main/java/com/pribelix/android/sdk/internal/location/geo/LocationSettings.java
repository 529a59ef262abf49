package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.pribelix.android.sdk.internal.log.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geo state, kept in the library's preferences so that every instance (one per receiver
 * broadcast) sees the same values. The limits start at plain defaults and are replaced by the
 * server's "geo_data_conf":
 * {"desired_horizontal_accuracy_meters", "max_location_request_retry", "polling_interval_seconds",
 * "max_gps_requests_per_day", "significant_time_seconds", "significant_distance_meters",
 * "time_to_wait_for_server_seconds"}.
 */
public class LocationSettings {
    /**
     * One shared file name, so every instance reads and writes the same values.
     */
    private static final String PREFS_FILE_NAME = "OL_PREFERENCES_KEY";
    private static final String GEO_DATA_CONF_KEY = "OL_GEO_DATA_CONF";
    private static final String GEO_REGIONS_KEY = "OL_GEO_REGIONS";
    private static final String REGIONS_INSIDE_KEY = "OL_GEO_REGIONS_INSIDE";
    private static final String POLLS_DAY_KEY = "OL_GEO_POLLS_DAY";
    private static final String POLLS_COUNT_KEY = "OL_GEO_POLLS_COUNT";
    private static final String LAST_EVALUATION_KEY = "OL_GEO_LAST_EVALUATION";
    private static final String GEOFENCE_REQUEST_LOCATION_KEY = "OL_GEO_REQUEST_LOCATION";
    private static final String GEOFENCE_REQUEST_ATTEMPT_TIME_KEY = "OL_GEO_REQUEST_ATTEMPT_TIME";
    private static final String GEOFENCE_REQUEST_SUCCESS_TIME_KEY = "OL_GEO_REQUEST_SUCCESS_TIME";
    private static final String LOCATION_UPDATES_REGISTERED_KEY = "OL_GEO_LOCATION_UPDATES_REGISTERED";

    /**
     * Defaults until a config is assigned; callers read these public fields directly.
     */
    public int maxGpsRequestsPerDay = 10;
    public long significantTimeSeconds = 3600;
    public float significantDistanceMeters = 1000;
    public long timeToWaitForServerToPopulateGeofenceDataSeconds = 10;
    private float desiredHorizontalAccuracy = 100;
    private int maxLocationRequestRetry = 3;
    private long pollingIntervalSeconds = 3600;

    private final SharedPreferences preferences;

    public LocationSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String savedConfig = preferences.getString(GEO_DATA_CONF_KEY, null);
        // A stored config replaces the defaults; one that fails part way leaves the fields
        // assigned before the failure changed and the rest at their defaults.
        if (savedConfig != null) {
            try {
                assignGeoDataConfig(new JSONObject(savedConfig));
            } catch (JSONException e) {
                Logger.w("Saved geo data config could not be read: " + e);
            }
        }
    }

    /** A fix is accurate when its error radius in metres is at or under this. */
    public float getDesiredHorizontalAccuracy() {
        return desiredHorizontalAccuracy;
    }

    /** Inaccurate fixes a standard location request takes before it is stopped. */
    public int getMaxLocationRequestRetry() {
        return maxLocationRequestRetry;
    }

    /** Seconds between the scheduled standard location polls. */
    public long getPollingIntervalSeconds() {
        return pollingIntervalSeconds;
    }

    /** Standard location requests started today; the count starts at 0 each calendar day. */
    public int getPollsToday() {
        // A stored day other than today, or none (-1), means 0 polls.
        return preferences.getInt(POLLS_DAY_KEY, -1) == today() ? preferences.getInt(POLLS_COUNT_KEY, 0) : 0;
    }

    public void addPollToday() {
        // Writing the day with the count resets it on a new day: a stored count of 5 from
        // yesterday becomes today with 1.
        preferences.edit().putInt(POLLS_DAY_KEY, today()).putInt(POLLS_COUNT_KEY, getPollsToday() + 1).apply();
    }

    public Location getLastEvaluation() {
        return getLocation(LAST_EVALUATION_KEY);
    }

    public void setLastEvaluation(Location location) {
        setLocation(LAST_EVALUATION_KEY, location);
    }

    public Location getGeofenceRequestLocation() {
        return getLocation(GEOFENCE_REQUEST_LOCATION_KEY);
    }

    public void setGeofenceRequestLocation(Location location) {
        setLocation(GEOFENCE_REQUEST_LOCATION_KEY, location);
    }

    /** 0 until the first request. */
    public long getGeofenceRequestAttemptTime() {
        return preferences.getLong(GEOFENCE_REQUEST_ATTEMPT_TIME_KEY, 0);
    }

    public void setGeofenceRequestAttemptTime() {
        // Wall-clock milliseconds, so a change of the device clock moves it.
        preferences.edit().putLong(GEOFENCE_REQUEST_ATTEMPT_TIME_KEY, Calendar.getInstance().getTimeInMillis()).apply();
    }

    /** 0 until the first success. */
    public long getGeofenceRequestSuccessTime() {
        return preferences.getLong(GEOFENCE_REQUEST_SUCCESS_TIME_KEY, 0);
    }

    public void setGeofenceRequestSuccessTime() {
        preferences.edit().putLong(GEOFENCE_REQUEST_SUCCESS_TIME_KEY, Calendar.getInstance().getTimeInMillis()).apply();
    }

    public boolean isLocationUpdatesRegistered() {
        return preferences.getBoolean(LOCATION_UPDATES_REGISTERED_KEY, false);
    }

    public void setLocationUpdatesRegistered(boolean registered) {
        preferences.edit().putBoolean(LOCATION_UPDATES_REGISTERED_KEY, registered).apply();
    }

    /** Every field of the config is required; a missing one throws. */
    public void assignGeoDataConfig(JSONObject geoDataConfig) throws JSONException {
        // Fields are set one at a time; when a later key is missing, the fields before it have
        // already changed.
        desiredHorizontalAccuracy = (float) geoDataConfig.getDouble("desired_horizontal_accuracy_meters");
        maxLocationRequestRetry = geoDataConfig.getInt("max_location_request_retry");
        pollingIntervalSeconds = geoDataConfig.getLong("polling_interval_seconds");
        maxGpsRequestsPerDay = geoDataConfig.getInt("max_gps_requests_per_day");
        significantTimeSeconds = geoDataConfig.getLong("significant_time_seconds");
        significantDistanceMeters = (float) geoDataConfig.getDouble("significant_distance_meters");
        timeToWaitForServerToPopulateGeofenceDataSeconds = geoDataConfig.getLong("time_to_wait_for_server_seconds");
    }

    /** Kept so that a new instance starts with this config. */
    public void saveGeoDataConfig(JSONObject geoDataConfig) {
        // Stored unchecked, so a config that cannot be read only shows up when a later instance is
        // constructed.
        preferences.edit().putString(GEO_DATA_CONF_KEY, geoDataConfig.toString()).apply();
    }

    /** Adds each region of the array to the map under its id. */
    public void getGeofencesFromJson(Map<String, SimpleGeofence> geofences, JSONArray geoRegions) throws JSONException {
        // A later region with the same id replaces the earlier one; a malformed region throws and
        // leaves those before it in the map.
        for (int i = 0; i < geoRegions.length(); i++) {
            SimpleGeofence geofence = new SimpleGeofence(geoRegions.getJSONObject(i));
            geofences.put(geofence.getId(), geofence);
        }
    }

    public void saveGeoRegions(JSONArray geoRegions) {
        preferences.edit().putString(GEO_REGIONS_KEY, geoRegions.toString()).apply();
    }

    /** The regions last saved by id, none before the first geofence response. */
    public Map<String, SimpleGeofence> getSavedGeofences() {
        Map<String, SimpleGeofence> geofences = new HashMap<>();
        String saved = preferences.getString(GEO_REGIONS_KEY, null);
        if (saved != null) {
            try {
                // An array that fails part way still returns the regions read before the failure.
                getGeofencesFromJson(geofences, new JSONArray(saved));
            } catch (JSONException e) {
                Logger.w("Saved geo regions could not be read: " + e);
            }
        }
        return geofences;
    }

    /** The ids of the regions the last accurate fix was inside. */
    public Set<String> getRegionsInside() {
        // Copied because the set getStringSet returns must not be modified.
        return new HashSet<>(preferences.getStringSet(REGIONS_INSIDE_KEY, new HashSet<String>()));
    }

    public void setRegionsInside(Set<String> regionIds) {
        preferences.edit().putStringSet(REGIONS_INSIDE_KEY, regionIds).apply();
    }

    private static int today() {
        Calendar now = Calendar.getInstance();
        // The year times 1000 plus the day of the year, e.g. day 45 gives year * 1000 + 45; a day
        // number never reaches 1000, so distinct days never share a value.
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }

    /** Latitude and longitude are kept bit for bit, so a fix read back compares equal to the one saved. */
    private Location getLocation(String key) {
        // The latitude key alone marks a saved location.
        if (!preferences.contains(key + "_LAT")) {
            return null;
        }
        Location location = new Location(preferences.getString(key + "_PROVIDER", null));
        location.setLatitude(Double.longBitsToDouble(preferences.getLong(key + "_LAT", 0)));
        location.setLongitude(Double.longBitsToDouble(preferences.getLong(key + "_LONG", 0)));
        location.setAccuracy(preferences.getFloat(key + "_ACC", 0));
        return location;
    }

    /**
     * SharedPreferences has no double type, so the coordinates go in as their raw long bits;
     * accuracy is a float and round-trips exactly as one.
     */
    private void setLocation(String key, Location location) {
        preferences.edit()
                .putString(key + "_PROVIDER", location.getProvider())
                .putLong(key + "_LAT", Double.doubleToLongBits(location.getLatitude()))
                .putLong(key + "_LONG", Double.doubleToLongBits(location.getLongitude()))
                .putFloat(key + "_ACC", location.getAccuracy())
                .apply();
    }
}
