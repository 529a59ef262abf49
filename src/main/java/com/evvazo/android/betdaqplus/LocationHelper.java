package com.evvazo.android.betdaqplus;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class LocationHelper {
    private static final String LOCATION_URL = "MobileService/SetLocation";
    private static final String LOCAL_MARKET_URL = "MobileService/GetLocalMarket";

    public static void updateLocation(String imei, Context context, int versionCode) {
        LocationTask task = new LocationTask();
        task.setImei(imei);
        task.setContext(context);
        task.setVersionCode(versionCode);
        task.execute();
    }

    /**
     * Runs the request on the calling thread; returns 0 if there is no location, the request
     * fails, or the reply lacks localMarketHandle.
     */
    public static long getLocalMarketId(String imei, Context context, int versionCode) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A null last location throws on the next use and ends in the catch, giving 0.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            HttpRequestHelper helper = new HttpRequestHelper();

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("imei", imei);
            jsonObj.put("latitude", lastKnownLocation.getLatitude());
            jsonObj.put("longitude", lastKnownLocation.getLongitude());
            jsonObj.put("accuracy", lastKnownLocation.getAccuracy());

            String localMarketDetails = helper.sendJSONPostToCloud(LOCAL_MARKET_URL, jsonObj, versionCode);

            JSONObject obj = new JSONObject(localMarketDetails);
            if (obj.has("localMarketHandle")) {
                return obj.getLong("localMarketHandle");
            }
        } catch (Exception e) {
            Log.e("LocationHelper", e.toString());
        }
        return 0;
    }

    /**
     * Posts the device location in the background; a missing location is sent as zeros.
     */
    private static class LocationTask extends AsyncTask<String, Void, Void> {
        private String imei;
        private Context context;
        private int versionCode;

        @Override
        protected Void doInBackground(String... params) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                HttpRequestHelper helper = new HttpRequestHelper();

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("imei", imei);
                jsonObj.put("latitude", lastKnownLocation == null ? 0 : lastKnownLocation.getLatitude());
                jsonObj.put("longitude", lastKnownLocation == null ? 0 : lastKnownLocation.getLongitude());
                jsonObj.put("accuracy", lastKnownLocation == null ? 0 : lastKnownLocation.getAccuracy());
                jsonObj.put("osCode", "A");

                helper.sendJSONPostToCloud(LOCATION_URL, jsonObj, versionCode);
           }
            catch (Exception e) {
               Log.e("LocationHelper", e.toString());
            }
            return null;
        }

        private void setImei(String imei) {
            this.imei = imei;
        }

        private void setContext(Context context) {
            this.context = context;
        }

        private void setVersionCode(int versionCode) { this.versionCode = versionCode;}
    }
}
