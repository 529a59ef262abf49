package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;

import com.google.android.gms.location.LocationListener;

// SKELETON: to be written (issue 7)
public class StandardLocation {
    public StandardLocation(Context context, LocationSettings locationSettings) {
    }

    public void start(LocationListener listener) { }

    public void stopLocationRequest() { }

    public void startupPoll(LocationListener listener) { }

    public void continuePolling(LocationListener listener) { }
}
