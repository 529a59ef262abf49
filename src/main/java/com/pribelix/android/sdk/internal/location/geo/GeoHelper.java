package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

// SKELETON: to be written (issue 7)
public class GeoHelper {
    public static GoogleApiClient buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks callbacks,
                                                       GoogleApiClient.OnConnectionFailedListener failedListener) {
        return new GoogleApiClient.Builder(context).build();
    }

    public static void logOnConnected(String name) { }

    public static void logOnConnectionSuspended(String name, int cause) { }

    public static void logOnConnectionFailed(String name, ConnectionResult result) { }
}
