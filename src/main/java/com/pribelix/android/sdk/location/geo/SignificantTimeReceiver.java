/*
 * Takes a location from the broadcast's extras and forwards it to the shared GeoLocationService
 * with the flag false, where the poll receiver passes true. A broadcast without that extra is only
 * logged, and exceptions are logged as warnings.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * This broadcast receiver is configured to receive significant circumstance broadcasts
 *
 */
public class SignificantTimeReceiver extends BroadcastReceiver {

    public void onReceive(final Context context, Intent intent) {
        Logger.v("onReceive (SignificantTimeReceiver)");
        try {
            Bundle bundle = intent.getExtras();
            Logger.v("Bundle : " + bundle.keySet().toString());

            // If the extra holds a non-Location object, the cast throws ClassCastException, which
            // the catch below logs.
            Location location = (Location) bundle.get("com.google.android.location.LOCATION");
            if (location != null) {
                Logger.v("Location : " + location.toString());
                GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);
                geoLocationService.receivedLocation(location, false);
            }
        } catch (Exception e) {
            Logger.w("Exception caught in the significant location time listener: " + e);
        }
    }
}
