/*
 * Turns incoming device locations into server updates and geofence refreshes.
 * registerLocationUpdates starts the LocationMonitor and a startup poll from StandardLocation; the
 * poll's fixes, like those of a restarted standard request, come back into receivedLocation. That
 * method drops stale and repeated fixes and asks GeofenceApi for a new geofence set when the
 * device has moved far or the last set is old. It posts accurate fixes to the feed endpoint and
 * stops the standard request once a fix is accurate or the retries run out. LocationSettings is
 * shared with LocationMonitor and GeofenceApi and holds the last evaluated fix and the geofence
 * request times these tests read.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.LocationListener;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.location.geo.PollAlarmReceiver;

import java.util.Calendar;

import org.json.JSONObject;

public class GeoLocationService {
    private static final long LOCATION_EXPIRY_FIVE_SECONDS = 5000l;  // 5 secs
    private HttpClient httpClient;
    private Settings settings;
    private LocationSettings locationSettings;
    private LocationMonitor locationMonitor;
    private StandardLocation standardLocation;
    private GeofenceApi geofenceApi;
    /**
     * Counts fixes from the standard location request since the last stop. It is compared with
     * getMaxLocationRequestRetry to decide when to stop that request.
     */
    private int numNewLocationsRetried;

    /**
     * Gathers the Settings and HttpClient instances for the context and builds LocationSettings
     * and StandardLocation from the settings' context; the constructor then creates the remaining
     * collaborators.
     */
    public static GeoLocationService geoLocationService(Context context) {
        Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        LocationSettings locationSettings = new LocationSettings(settings.getContext());
        StandardLocation standardLocation = new StandardLocation(settings.getContext(), locationSettings);
        return new GeoLocationService(settings, httpClient, locationSettings, standardLocation);
    }

    public GeoLocationService(Settings settings, HttpClient httpClient, LocationSettings locationSettings, StandardLocation standardLocation) {
        this.httpClient = httpClient;
        this.settings = settings;
        this.locationSettings = locationSettings;
        this.standardLocation = standardLocation;
        // The monitor and GeofenceApi are built here over the same LocationSettings. GeofenceApi
        // is given this monitor, so the geofences it downloads go to the monitor that this service
        // starts and stops.
        locationMonitor = new LocationMonitor(settings, locationSettings);
        geofenceApi = new GeofenceApi(settings, httpClient, locationSettings, locationMonitor);
    }

    /**
     * Posts the given location to the feed endpoint.
     */
    public void geoLocationUpdate(Location currentLocation) {
        Logger.d("OlAndroidLibrary: Geo-Location Update");

        PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
        JSONObject payload = payloadBuilder.constructGeoLocationUpdatePayloadObject(currentLocation, this.settings.getPhash(), locationSettings);

        try {
            // Any exception from the post is logged and dropped; the location is not sent again.
            httpClient.httpPost(PribelixEndpoints.feedUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }

    /**
     * Enabling starts the monitor and a startup poll whose fixes enter receivedLocation as
     * standard locations. Disabling stops the monitor and cancels the repeating alarm aimed at
     * PollAlarmReceiver.
     */
    public void registerLocationUpdates(boolean enableLocationUpdates){
        if (enableLocationUpdates) {
            locationMonitor.start();
            standardLocation.startupPoll(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    receivedLocation(location, true);
                }
            });
        } else {
            locationMonitor.stop();
            unregisterDelayedExecution(settings.getContext(), PollAlarmReceiver.class);
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT maps the same target class to the same
     * PendingIntent. That is what lets unregisterDelayedExecution rebuild it and cancel an alarm
     * set earlier by delayExecution.
     */
    public static PendingIntent createPendingIntent(Context context, Class<?> locationMonitorOrReceiver){
        Intent intent = new Intent(context, locationMonitorOrReceiver);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    public static void delayExecution(Context context, Class<?> locationMonitorOrReceiver, long millisToRepeat) {
        PendingIntent pi = createPendingIntent(context, locationMonitorOrReceiver);
        AlarmManager am=(AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. The first broadcast fires
        // millisToRepeat after now and then repeats at that interval, so 60000 gives one per
        // minute. Setting the alarm again for the same class replaces the earlier one because the
        // PendingIntent matches.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+millisToRepeat, millisToRepeat, pi);
    }


    public static void unregisterDelayedExecution(Context context, Class<?> locationMonitorOrReceiver) {
        PendingIntent pi = createPendingIntent(context, locationMonitorOrReceiver);
        AlarmManager am=(AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
        // Both the PendingIntent and the alarm are cancelled, so the intent can no longer be sent
        // by anything still holding it.
        pi.cancel();
        am.cancel(pi);
    }

    boolean isLocationAccurate(Location location){
        // Android reports accuracy as a radius in meters, so smaller is better. With a desired
        // value of 50, a fix with accuracy 30 passes and one with 80 does not.
        return location.getAccuracy() <= locationSettings.getDesiredHorizontalAccuracy();
    }

    /**
     * Synchronized because fixes arrive from more than one listener, and this method reads and
     * updates the last evaluation and numNewLocationsRetried.
     */
    public synchronized void receivedLocation(Location location, boolean isStandardLocation){
        Logger.v("onLocationChanged: " + location.toString());

        Calendar currentTime = Calendar.getInstance();
        if (isFreshLocation(currentTime, location)) {
            Location lastEvaluatedLocation = locationSettings.getLastEvaluation();
            if (lastEvaluatedLocation == null || !locationsAreEqual(lastEvaluatedLocation, location)) {  // Skip a location identical to the last evaluated one
                // The fix is recorded before any processing, so a repeat of it is skipped even if
                // the steps below throw.
                locationSettings.setLastEvaluation(location);
                try {
                    // While a geofence request attempted within the last
                    // timeToWaitForServerToPopulateGeofenceDataSeconds is still in its wait
                    // window, no new request is started.
                    if (!isGeofenceRequestInUse()) {
                        processLocationForUpdatingGeofences(location);
                    }
                    boolean isAccurateLocation = isLocationAccurate(location);
                    if (isAccurateLocation) {
                        numNewLocationsRetried = 0;
                        geoLocationUpdate(location);
                        // A true result from the monitor starts the standard location request
                        // again, and the fixes it delivers come back into this method.
                        if (locationMonitor.updateGeofencesStateWithLocation(location)) {
                            standardLocation.start(new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    receivedLocation(location, true);
                                }
                            });
                        }
                    }
                    // Only standard-request fixes count toward the retry limit. With a maximum of
                    // 3, the request stops on the first accurate fix or on the fourth inaccurate
                    // one, and the counter is cleared in both cases.
                    if (isStandardLocation) {
                        numNewLocationsRetried++;
                        if (isAccurateLocation || numNewLocationsRetried > locationSettings.getMaxLocationRequestRetry()) {
                            numNewLocationsRetried = 0;
                            standardLocation.stopLocationRequest();
                        }
                    }
                } catch (Exception e){
                    Logger.w("Exception caught when processing received location: " + e);
                }
            }
        }
    }


    // Requests new geofence data on the first location, or after a significant distance or time since the last request
    void processLocationForUpdatingGeofences(Location location) {
        Location lastGeoFenceRequestLocation = locationSettings.getGeofenceRequestLocation();
        if (lastGeoFenceRequestLocation != null) {
            // With significantDistanceMeters at 500, a move of 600 meters from the last request
            // location triggers a request. So does a last success time older than
            // significantTimeSeconds before now, for example more than 3600 s ago when that
            // setting is 3600.
            float distanceTraveledFromFirstLocation = lastGeoFenceRequestLocation.distanceTo(location);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, (int) -locationSettings.significantTimeSeconds);
            long expirationTime = calendar.getTimeInMillis();
            // The success time is written only after a fence download is fully parsed, while the
            // request location is written on every attempt. A failed download therefore leaves the
            // time test as it was.
            long lastGeoFenceRequestSuccessTime = locationSettings.getGeofenceRequestSuccessTime();
            if (locationSettings.significantDistanceMeters <= distanceTraveledFromFirstLocation ||
                    lastGeoFenceRequestSuccessTime < expirationTime) {
                logLocationEvent(String.format("Significant Change- Last geofence data request distance :%2.2f,  time :%d, location:", distanceTraveledFromFirstLocation, lastGeoFenceRequestSuccessTime), location);
                geofenceApi.postGeoFeedQueue(location);
            }
        } else {
            logLocationEvent("First location", location);
            geofenceApi.postGeoFeedQueue(location);
        }
    }

    boolean isFreshLocation(Calendar calendar, Location location){
        long locationTime = location.getTime();
        // For a fix stamped at 10000 ms, a current time of 14999 passes and 15000 does not. Fixes
        // stamped ahead of the clock always pass.
        return (calendar.getTimeInMillis() < LOCATION_EXPIRY_FIVE_SECONDS + locationTime);
	}

    private boolean locationsAreEqual(Location locationA, Location locationB) {
        // Values are compared exactly, so a fix that differs by the smallest amount in latitude,
        // longitude or accuracy counts as new.
        return locationA.getLatitude() == locationB.getLatitude() &&
               locationA.getLongitude() == locationB.getLongitude() &&
               locationA.getAccuracy() == locationB.getAccuracy();
    }

    private boolean isGeofenceRequestInUse() {
        Calendar requestTimeDuration = Calendar.getInstance();
        requestTimeDuration.add(Calendar.SECOND, (int)-locationSettings.timeToWaitForServerToPopulateGeofenceDataSeconds);
        long lastGeofenceRequestAttemptTime = locationSettings.getGeofenceRequestAttemptTime();
        // True when the last attempt falls within the wait window that ends now. With a 60 s wait,
        // an attempt 45 s ago blocks a new request and one 75 s ago does not.
        return  (lastGeofenceRequestAttemptTime >= requestTimeDuration.getTimeInMillis());
    }

    private void logLocationEvent(String label, Location location){
        Logger.d(label + ": "
                + location.getProvider() + ", " + location.getLatitude() + ", "
                + location.getLongitude());
    }

    public void restoreRegistrationIfRequired(){
        // Only the monitor is restarted; the startup poll from registerLocationUpdates is not
        // repeated here.
        if (locationSettings.isLocationUpdatesRegistered()){
            locationMonitor.start();
        }
    }

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }
    public LocationMonitor getLocationMonitor() {
        return locationMonitor;
    }
    public StandardLocation getStandardLocation() {
        return standardLocation;
    }
}
