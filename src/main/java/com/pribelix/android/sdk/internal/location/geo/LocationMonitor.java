package com.pribelix.android.sdk.internal.location.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.location.geo.SignificantTimeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Passive monitoring: significant location changes delivered to SignificantTimeReceiver, the
 * geofences of the saved regions, and whether the last accurate fix was inside each region.
 */
public class LocationMonitor {
    private final Context context;
    private final LocationSettings locationSettings;
    private final GoogleApiClient googleApiClient;
    private final GeofenceRequester geofenceRequester;
    /** Calls to the fused API made before the client connected, run once it has. */
    private final List<Runnable> pendingCalls = new ArrayList<>();

    public LocationMonitor(Settings settings, LocationSettings locationSettings) {
        this.context = settings.getContext();
        this.locationSettings = locationSettings;
        geofenceRequester = new GeofenceRequester(context);
        googleApiClient = GeoHelper.buildGoogleApiClient(context,
            new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    GeoHelper.logOnConnected(LocationMonitor.class.getSimpleName());
                    // Runs in the order queued, so a stop queued after a start removes the request
                    // last.
                    for (Runnable call : pendingCalls) {
                        call.run();
                    }
                    // Cleared after the loop so each queued call runs once.
                    pendingCalls.clear();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    GeoHelper.logOnConnectionSuspended(LocationMonitor.class.getSimpleName(), cause);
                }
            },
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    GeoHelper.logOnConnectionFailed(LocationMonitor.class.getSimpleName(), connectionResult);
                }
            });
    }

    public void start() {
        // Stored before the request is made, so it reads as registered even while the request
        // still waits for a connection.
        locationSettings.setLocationUpdatesRegistered(true);
        startSignificantLocationMonitoring();
    }

    public void stop() {
        locationSettings.setLocationUpdatesRegistered(false);
        // Removal goes through the same receiver intent as startSignificantLocationMonitoring, so
        // it targets that request.
        whenConnected(new Runnable() {
            @Override
            public void run() {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, significantChangeIntent());
            }
        });
    }

    /**
     * Low-power fixes at most every significantTimeSeconds and only after significantDistanceMeters,
     * sent to SignificantTimeReceiver. Asking again replaces the earlier request.
     */
    public void startSignificantLocationMonitoring() {
        // With the defaults of 3600 s and 1000 m this is at most one fix an hour (3,600,000 ms),
        // and only after moving 1 km.
        final LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(locationSettings.significantTimeSeconds * 1000L)
                .setSmallestDisplacement(locationSettings.significantDistanceMeters);
        whenConnected(new Runnable() {
            @Override
            public void run() {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, significantChangeIntent());
            }
        });
    }

    public void startMonitoringGeofences(List<Geofence> geofences) {
        geofenceRequester.requestGeofenceMonitoring(geofences);
    }

    /**
     * Records for each saved region whether the location is inside it. Returns true when the
     * location entered or left at least one of them.
     */
    public boolean updateGeofencesStateWithLocation(Location location) {
        // A copy of the stored set; changes only take effect through setRegionsInside.
        Set<String> inside = locationSettings.getRegionsInside();
        boolean changed = false;
        // Only saved regions are checked; an id in the set whose region is no longer saved stays
        // there until clearTransitionsNotPresentForMonitoring.
        for (SimpleGeofence geofence : locationSettings.getSavedGeofences().values()) {
            // add and remove report whether the id was missing or present before.
            if (geofence.contains(location) ? inside.add(geofence.getId()) : inside.remove(geofence.getId())) {
                changed = true;
            }
        }
        // Written back even when nothing changed.
        locationSettings.setRegionsInside(inside);
        return changed;
    }

    /** Forgets whether the location was inside the regions that are no longer monitored. */
    public void clearTransitionsNotPresentForMonitoring(Map<String, SimpleGeofence> geofences) {
        Set<String> inside = locationSettings.getRegionsInside();
        // Keeps only the ids that are keys of the given map.
        inside.retainAll(geofences.keySet());
        locationSettings.setRegionsInside(inside);
    }

    private void whenConnected(Runnable call) {
        if (googleApiClient.isConnected()) {
            call.run();
        } else {
            pendingCalls.add(call);
            googleApiClient.connect();
        }
    }

    private PendingIntent significantChangeIntent() {
        return GeoLocationService.createPendingIntent(context, SignificantTimeReceiver.class);
    }
}
