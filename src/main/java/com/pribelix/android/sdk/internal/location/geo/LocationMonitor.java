package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.List;
import java.util.Map;

// SKELETON: to be written (issue 7)
public class LocationMonitor {
    public LocationMonitor(Settings settings, LocationSettings locationSettings) {
    }

    public void start() { }

    public void stop() { }

    public void startSignificantLocationMonitoring() { }

    public void startMonitoringGeofences(List<Geofence> geofences) { }

    public boolean updateGeofencesStateWithLocation(Location location) { return false; }

    public void clearTransitionsNotPresentForMonitoring(Map<String, SimpleGeofence> geofences) { }
}
