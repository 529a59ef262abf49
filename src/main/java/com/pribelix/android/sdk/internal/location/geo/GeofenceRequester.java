/*
 * Registers a list of geofences with the Play services geofencing API, replacing whatever was
 * registered before. requestGeofenceMonitoring stores the list and either applies it at once or
 * connects the GoogleApiClient, whose onConnected callback applies it. Applying removes every
 * geofence tied to the GeofenceTransitionReceiver PendingIntent. When that removal completes, it
 * adds the stored list under the same intent, so transitions are broadcast to that receiver.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.location.geo.GeofenceTransitionReceiver;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRequester {
    private GoogleApiClient googleApiClient;
    /**
     * Latest list requested. It is read when the removal callback runs, so a newer request made in
     * between is the one that gets added.
     */
    private ArrayList<Geofence> mCurrentGeofences;
    private final Context context;

    public GeofenceRequester(Context context) {
        this.context = context;
        googleApiClient = GeoHelper.buildGoogleApiClient(context,
            new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    GeoHelper.logOnConnected(this.getClass().getSimpleName());
                    // A connection started by requestGeofenceMonitoring finishes here, and any
                    // later reconnect applies the stored list again.
                    clearGeofencesBeforeAdding();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    GeoHelper.logOnConnectionSuspended(this.getClass().getSimpleName(), cause);
                }

            },
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    GeoHelper.logOnConnectionFailed(this.getClass().getSimpleName(), connectionResult);
                }
            }
        );
    }

    public void requestGeofenceMonitoring(List<Geofence> geofences){
        // The cast assumes an ArrayList is passed in; any other List type throws
        // ClassCastException. A connection under way applies this latest list when it connects.
        mCurrentGeofences = (ArrayList<Geofence>) geofences;
        if (googleApiClient.isConnected()) {
            clearGeofencesBeforeAdding();
        } else if (!googleApiClient.isConnecting()){
            googleApiClient.connect();
        }
    }

    void clearGeofencesBeforeAdding(){
        // Once the current geofences are removed, add the pending ones
        try {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, getTransitionPendingIntent())
                  .setResultCallback(new ResultCallback<Status>() {
                      @Override
                      public void onResult(Status status) {
                          // The add runs whatever status the removal reports. An empty list leaves
                          // no geofences registered.
                          if (mCurrentGeofences.size() > 0) {
                              LocationServices.GeofencingApi.addGeofences(googleApiClient, mCurrentGeofences, getTransitionPendingIntent());
                          }
                      }
                  });
        } catch (SecurityException securityException){
            Logger.e("Exception when removing geofences:" + Log.getStackTraceString(securityException));
        }
    }

    /**
     * Uses the same class, request code and flag as GeoLocationService.createPendingIntent, so the
     * removal and the addition always refer to the same intent.
     */
    private PendingIntent getTransitionPendingIntent() {
        return GeoLocationService.createPendingIntent(
            context,
            GeofenceTransitionReceiver.class);
    }

}
