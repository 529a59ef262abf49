package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: to be written (issue 7)
public class LocationSettings {
    public int maxGpsRequestsPerDay;
    public long significantTimeSeconds;
    public float significantDistanceMeters;
    public long timeToWaitForServerToPopulateGeofenceDataSeconds;

    public LocationSettings(Context context) {
    }

    public float getDesiredHorizontalAccuracy() { return 0; }

    public int getMaxLocationRequestRetry() { return 0; }

    public int getPollsToday() { return 0; }

    public Location getLastEvaluation() { return null; }

    public void setLastEvaluation(Location location) { }

    public Location getGeofenceRequestLocation() { return null; }

    public void setGeofenceRequestLocation(Location location) { }

    public long getGeofenceRequestAttemptTime() { return 0; }

    public void setGeofenceRequestAttemptTime() { }

    public long getGeofenceRequestSuccessTime() { return 0; }

    public void setGeofenceRequestSuccessTime() { }

    public boolean isLocationUpdatesRegistered() { return false; }

    public void assignGeoDataConfig(JSONObject geoDataConfig) throws JSONException { }

    public void saveGeoDataConfig(JSONObject geoDataConfig) { }

    public void getGeofencesFromJson(Map<String, SimpleGeofence> geofences, JSONArray geoRegions) throws JSONException { }

    public void saveGeoRegions(JSONArray geoRegions) { }
}
