/*
 * Stand-in for Google Play services' fused location provider. It hands each request on to
 * android.location.LocationManager: GPS for high accuracy, the network provider otherwise. Fixes for
 * a PendingIntent are sent with the location under KEY_LOCATION_CHANGED, as Play services does.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<Object, android.location.LocationListener> requests = new HashMap<>();

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        return request(client, request, listener, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        });
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        return request(client, request, callbackIntent, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    callbackIntent.send(context, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(context, callbackIntent);
                }
            }
        });
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        removeLocationUpdates(client.getContext(), listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        removeLocationUpdates(client.getContext(), callbackIntent);
        return new PendingResult<>(Status.SUCCESS);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client.getContext());
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    private synchronized PendingResult<Status> request(GoogleApiClient client, LocationRequest request, Object key,
                                                       android.location.LocationListener forwarder) {
        removeLocationUpdates(client.getContext(), key);
        // Only high accuracy maps to GPS and every other priority to the network provider, where
        // Play services fuses its sources.
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Fixes always arrive on the main thread here, while Play services delivers a listener's
        // fixes on the calling thread's looper.
        locationManager(client.getContext()).requestLocationUpdates(provider, request.getInterval(),
                request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
        requests.put(key, forwarder);
        return new PendingResult<>(Status.SUCCESS);
    }

    private synchronized void removeLocationUpdates(Context context, Object key) {
        android.location.LocationListener forwarder = requests.remove(key);
        if (forwarder != null) {
            locationManager(context).removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
