package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One circular region of the server's "geo_regions": {"id", "lat", "long", "radius"} with the
 * radius in metres.
 */
public class SimpleGeofence {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    /**
     * All four keys are required; a missing one throws. The radius is narrowed to float.
     */
    public SimpleGeofence(JSONObject region) throws JSONException {
        id = region.getString("id");
        latitude = region.getDouble("lat");
        longitude = region.getDouble("long");
        radius = (float) region.getDouble("radius");
    }

    public String getId() {
        return id;
    }

    /**
     * True when the location lies within the radius of the centre, for example 300 m from the
     * centre of a 500 m region.
     */
    public boolean contains(Location location) {
        float[] distance = new float[1];
        // Distance in metres on the WGS84 ellipsoid, written into the first element of the array.
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        // A point exactly on the edge counts as inside.
        return distance[0] <= radius;
    }

    /**
     * The Play services geofence: never expires and reports both entering and leaving.
     */
    public Geofence toGeofence() {
        // The request id is the region id, so reported transitions map back to saved regions by
        // id.
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
