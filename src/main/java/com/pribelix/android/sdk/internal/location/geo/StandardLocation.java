package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.location.geo.PollAlarmReceiver;

/**
 * Active (accurate) fixes through the fused location API, for one listener at a time. Each start
 * counts as one of today's polls.
 */
public class StandardLocation {
    /** Fixes are wanted as they come while a request runs. */
    private static final long REQUEST_INTERVAL_MILLIS = 1000;

    private final Context context;
    private final LocationSettings locationSettings;
    private final GoogleApiClient googleApiClient;
    /** The listener to register once connected, then the one registered. */
    private LocationListener listener;
    /**
     * True only between requestLocationUpdates and removeLocationUpdates, so a removal is never
     * sent for a listener that was not registered.
     */
    private boolean requested;

    public StandardLocation(Context context, LocationSettings locationSettings) {
        this.context = context;
        this.locationSettings = locationSettings;
        googleApiClient = GeoHelper.buildGoogleApiClient(context,
            new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    GeoHelper.logOnConnected(StandardLocation.class.getSimpleName());
                    requestUpdates();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    GeoHelper.logOnConnectionSuspended(StandardLocation.class.getSimpleName(), cause);
                }
            },
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    GeoHelper.logOnConnectionFailed(StandardLocation.class.getSimpleName(), connectionResult);
                }
            });
    }

    /**
     * Asks for accurate fixes for the listener, replacing the listener of an earlier start.
     */
    public void start(LocationListener listener) {
        // The earlier request must stop first: once listener is replaced, its old value can no
        // longer be removed.
        stopLocationRequest();
        // Counted before connecting, so a start counts as a poll even if the connection then
        // fails.
        locationSettings.addPollToday();
        this.listener = listener;
        if (googleApiClient.isConnected()) {
            requestUpdates();
        } else {
            // requestUpdates then runs from onConnected.
            googleApiClient.connect();
        }
    }

    public void stopLocationRequest() {
        if (requested) {
            // Needs the listener that was registered, which is why start calls this before
            // replacing it.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, listener);
            requested = false;
        }
        // Cleared so that a later onConnected registers nothing after a stop.
        listener = null;
    }

    /**
     * The first poll: starts at once and schedules PollAlarmReceiver at the polling interval.
     */
    public void startupPoll(LocationListener listener) {
        start(listener);
        // Scheduled whatever today's count is; at the default 3600 s the delay is 3,600,000 ms.
        GeoLocationService.delayExecution(context, PollAlarmReceiver.class, locationSettings.getPollingIntervalSeconds() * 1000L);
    }

    /**
     * A scheduled poll: starts only while today's polls are under maxGpsRequestsPerDay.
     */
    public void continuePolling(LocationListener listener) {
        // Startup polls count too: with the default of 10, no poll starts once ten have started
        // that day.
        if (locationSettings.getPollsToday() < locationSettings.maxGpsRequestsPerDay) {
            start(listener);
        } else {
            Logger.d("Daily maximum of GPS requests reached: " + locationSettings.maxGpsRequestsPerDay);
        }
    }

    private void requestUpdates() {
        // Keeps onConnected from registering after a stop, or twice for one start.
        if (listener != null && !requested) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(REQUEST_INTERVAL_MILLIS);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, listener);
            requested = true;
        }
    }
}
