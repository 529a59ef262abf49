package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * Receives the geofence transitions registered by GeofenceRequester and passes the location that
 * triggered each one on as a passive location.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("onReceive (GeofenceTransitionReceiver)");
        // Every exception is caught, since one escaping onReceive would crash the app's process.
        try {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // An event with an error carries no usable location, so nothing is passed on.
            if (event.hasError()) {
                Logger.w("Geofence transition without a transition type or location.");
                return;
            }
            Logger.v("Geofence transition " + event.getGeofenceTransition() + ": " + event.getTriggeringLocation());
            GeoLocationService.geoLocationService(context).receivedLocation(event.getTriggeringLocation(), false);
        } catch (Exception e) {
            Logger.w("Exception caught in the geofence transition receiver: " + e);
        }
    }
}
