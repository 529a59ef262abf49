/*
 * Fetches the geofence set from the server in two stages. postGeoFeedQueue records the attempt in
 * LocationSettings and posts the location with a fresh session token. When that post succeeds, a
 * delayed fetch reads the geofences for that token, stores the returned config and regions, hands
 * the regions to LocationMonitor and records the success time. The token is kept in guid between
 * the post and the fetch, so a later post replaces the token any pending fetch will use. A failed
 * first fetch is scheduled once more, and the second attempt is not retried.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceApi {
    private HttpClient httpClient;
    private LocationSettings locationSettings;
    private Settings settings;
    private LocationMonitor locationMonitor;
    /**
     * Session token from the last feed-queue payload. getGeoFences reads it when it runs, not when
     * it was scheduled.
     */
    private String guid;

    public GeofenceApi(Settings settings, HttpClient httpClient, LocationSettings locationSettings, LocationMonitor locationMonitor) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.locationSettings = locationSettings;
        this.locationMonitor = locationMonitor;
    }

    void postGeoFeedQueue(Location location) {
        // The attempt time and location are recorded before the request, so GeoLocationService
        // treats a request as in progress for the wait window even if this post fails.
        locationSettings.setGeofenceRequestAttemptTime();
        locationSettings.setGeofenceRequestLocation(location);
        requestGeoFeedQueue(location, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                Logger.w("Bad response from geo feed queue, error: " + e + ", detail: " + e.getLocalizedMessage());
            }

            @Override
            public void onError(String responseData, int code) {
                Logger.w("Bad status code response from geo feed queue: " + code);
            }

            @Override
            public void onResponse(String responseData) {
                // Success only schedules the fence fetch after the configured wait, with one retry
                // allowed.
                scheduleGeoFencesRequest(true);
            }
        });
    }

    void scheduleGeoFencesRequest(final boolean isRetry) {
        try {
            // Handler() binds to the calling thread's Looper. If that thread has none, the
            // constructor throws, the catch logs it and no fetch happens. A wait setting of 30
            // gives a delay of 30000 ms.
            Handler h = new Handler();
            long delay = locationSettings.timeToWaitForServerToPopulateGeofenceDataSeconds * 1000L;
            h.postDelayed(new Runnable() {
                public void run() {
                    getGeoFences(isRetry);
                }
            }, delay);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception generated while scheduling the request for geo fences.", e);
        }
    }

    void getGeoFences(final boolean isRetry) {
        String geofenceUrl = PribelixEndpoints.getGeoFenceUrl(settings.getAppKey(), guid);
        Logger.v("New geofeed URL " + geofenceUrl);
        httpClient.httpGet(geofenceUrl, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                Logger.d("Bad response from geo fence request: " + e);
                // Only a first attempt reschedules, and it does so with isRetry false, so a fetch
                // runs at most twice per successful feed-queue post.
                if (isRetry) {
                    scheduleGeoFencesRequest(false);
                }
            }

            @Override
            public void onError(String responseData, int code) {
                Logger.d("Bad json response from geo fence request: " + responseData);
                if (isRetry) {
                    scheduleGeoFencesRequest(false);
                }
            }

            @Override
            public void onResponse(String responseData) {
                Logger.d("Request Geofences success: " + responseData);
                try {
                    JSONObject response = new JSONObject(responseData);
                    // The config is applied and saved before monitoring starts. If geo_regions is
                    // then missing, the config stays applied while the regions, the monitored set
                    // and the success time are left unchanged.
                    JSONObject geoDataConfig = response.getJSONObject("geo_data_conf");
                    locationSettings.assignGeoDataConfig(geoDataConfig);
                    locationSettings.saveGeoDataConfig(geoDataConfig);

                    locationMonitor.startSignificantLocationMonitoring();

                    JSONArray geoRegionsJson = response.getJSONArray("geo_regions");
                    Map<String, SimpleGeofence> simpleGeofences = new HashMap<>();
                    locationSettings.getGeofencesFromJson(simpleGeofences, geoRegionsJson);

                    // Monitoring starts before the regions are saved and stale transitions are
                    // cleared. The success time is written last, and only when every step above
                    // has passed.
                    processGeofencesForMonitoring(simpleGeofences);
                    locationSettings.saveGeoRegions(geoRegionsJson);
                    locationMonitor.clearTransitionsNotPresentForMonitoring(simpleGeofences);
                    locationSettings.setGeofenceRequestSuccessTime();
                } catch (JSONException ex) {
                    Logger.d("Exception occured while parsing geo fence json data :" + ex.toString());
                }
            }
        });
    }

    void processGeofencesForMonitoring(Map<String, SimpleGeofence> simpleGeofences){
        // Each SimpleGeofence becomes a Play services Geofence. An empty map gives an empty list,
        // which is still passed to the monitor.
        ArrayList<Geofence> geofencesForMonitoring = new ArrayList<>(simpleGeofences.size());
        for(SimpleGeofence geofence : simpleGeofences.values()){
            geofencesForMonitoring.add(geofence.toGeofence());
        }
        locationMonitor.startMonitoringGeofences(geofencesForMonitoring);
    }

    public void requestGeoFeedQueue(Location currentLocation, HttpResponseHandler responseHandler) {
        JSONObject payload = constructGeoFeedQueuePayloadObject(currentLocation, settings.getTrackingId(), settings.getPreviousTrackingId(), settings.getAppKey(), settings.getPhash(), settings.getPlatform());
        Logger.d("Full Payload is: " + payload.toString());
        makeJSONAsyncHttpCall(PribelixEndpoints.feedQueueUrl, payload, responseHandler);
    }

    private void makeJSONAsyncHttpCall(String strUrl, JSONObject bodyContent, HttpResponseHandler responseHandler) {
        try {
            httpClient.httpPost(strUrl, bodyContent, responseHandler);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception Occurred During Async HTTP Call - ", e);
        }
    }

    /**
     * Builds an object holding payload (acc, alt, lat, long, tracking_id, phash, platform and
     * possibly prev_tracking_id), geo_session_token and group_id, with the app key as group_id. On
     * a JSONException the partly built object is returned.
     */
    public JSONObject constructGeoFeedQueuePayloadObject(Location location, String trackingId, String prev_trackingID, String appKey, String pHash, String platform) {
        JSONObject rootJson = new JSONObject();
        try {
            JSONObject payload = new JSONObject();
            payload.put("acc", location.getAccuracy());
            payload.put("alt", location.getAltitude());
            payload.put("lat", location.getLatitude());
            payload.put("long", location.getLongitude());
            payload.put("tracking_id", trackingId);

            // prev_tracking_id is included only when the previous id is non-empty.
            if (!prev_trackingID.equals("")) {
                payload.put("prev_tracking_id", prev_trackingID);
            }

            payload.put("phash", pHash);
            payload.put("platform", platform);

            rootJson.put("payload", payload);

            // A UUID string has 36 characters including four hyphens. Keeping the first 32 keeps
            // the hyphens and drops the last four hex digits. The value also stays in guid for the
            // later fetch URL.
            guid = UUID.randomUUID().toString();
            guid = guid.substring(0, 32);
            rootJson.put("geo_session_token", guid);
            rootJson.put("group_id", appKey);
        }

        catch (JSONException je) {
            Logger.d("Exception occured whilst building the geofeed queue json:" + je.toString());
        }

        return rootJson;
    }
}
