package com.pribelix.android.sdk.internal.location.geo;

import com.google.android.gms.location.Geofence;

// SKELETON: to be written (issue 7)
public class SimpleGeofence {
    public Geofence toGeofence() { return null; }
}
