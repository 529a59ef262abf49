/*
 * Handles a scheduled poll broadcast by asking the shared GeoLocationService's standard location
 * source to continue polling. Each location reported to the listener goes back to that same
 * service with the flag true. Any exception is logged and swallowed.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

public class PollAlarmReceiver extends BroadcastReceiver {

    public void onReceive(final Context context, Intent intent) {
        Logger.v("Scheduled poll started.");
        try {
            Bundle bundle = intent.getExtras();
            // Extras are read only for logging; when the intent has no extras, getExtras returns
            // null and keySet throws into the catch below.
            Logger.v("Bundle : " + bundle.keySet().toString());

            final GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);

            geoLocationService.getStandardLocation().continuePolling(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    geoLocationService.receivedLocation(location, true);
                }
            });

        } catch (Exception e) {
            Logger.e("Exception caught in the gps location poll broadcast receiver" + e);
        }
    }
}
