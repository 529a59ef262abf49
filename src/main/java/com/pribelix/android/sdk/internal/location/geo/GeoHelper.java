package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * Builds the Play services client used for location and geofences, and logs its connection
 * events under the caller's name.
 */
public class GeoHelper {
    /**
     * The client is built unconnected; each caller calls connect() itself and receives its own
     * callbacks.
     */
    public static GoogleApiClient buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks callbacks,
                                                       GoogleApiClient.OnConnectionFailedListener failedListener) {
        return new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .build();
    }

    public static void logOnConnected(String name) {
        Logger.d(name + ": connected to Google Play services");
    }

    /**
     * The cause is the Play services suspension code, logged as a raw number.
     */
    public static void logOnConnectionSuspended(String name, int cause) {
        Logger.w(name + ": connection to Google Play services suspended, cause: " + cause);
    }

    public static void logOnConnectionFailed(String name, ConnectionResult result) {
        Logger.w(name + ": connection to Google Play services failed: " + result);
    }
}
