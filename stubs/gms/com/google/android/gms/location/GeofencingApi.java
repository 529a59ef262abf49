/*
 * Stand-in for Google Play services' GeofencingApi. It keeps the geofences added and removed for
 * each PendingIntent, so the calls take effect and getGeofences shows what is monitored.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<PendingIntent, List<Geofence>> geofences = new HashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> added, PendingIntent pendingIntent) {
        List<Geofence> current = geofences.get(pendingIntent);
        if (current == null) {
            current = new ArrayList<>();
            geofences.put(pendingIntent, current);
        }
        for (Geofence geofence : added) {
            // A repeated request id replaces a geofence only under the same PendingIntent here,
            // while Play services replaces it among all the app's geofences.
            removeId(current, geofence.getRequestId());
            current.add(geofence);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        geofences.remove(pendingIntent);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (List<Geofence> current : geofences.values()) {
            for (String id : requestIds) {
                removeId(current, id);
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /** The geofences monitored for this PendingIntent, an empty list for none. */
    public synchronized List<Geofence> getGeofences(PendingIntent pendingIntent) {
        List<Geofence> current = geofences.get(pendingIntent);
        return current == null ? new ArrayList<Geofence>() : new ArrayList<>(current);
    }

    private static void removeId(List<Geofence> current, String id) {
        for (Iterator<Geofence> it = current.iterator(); it.hasNext(); ) {
            if (it.next().getRequestId().equals(id)) {
                it.remove();
            }
        }
    }
}
