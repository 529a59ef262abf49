package com.evvazo.android.betdaqplus;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests details to be sent to the cloud
 */
public class SearchHelper {
    private static final String SEARCH_URL = "MobileService/Search";
    private static final String GETPRICES_URL = "MobileService/GetSearchPrices";
    /**
     * Simple guard against overlapping searches; a call made while one is running returns null
     * without sending.
     */
    private static boolean searchAlreadyInProgress = false;
    private static final String SELECTED_URL = "MobileService/SetSelected";

    public enum HandleType {
        EventClassifier,
        Market,
        Selection
    }

    /**
     * Runs on the calling thread; returns null if another search is in progress.
     */
    public static String searchTree(String imei, String searchText, int versionCode) throws JSONException {
        String results = null;
        if (!searchAlreadyInProgress) {
            searchAlreadyInProgress = true;
            try {
                HttpRequestHelper helper = new HttpRequestHelper();

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("imei", imei);
                jsonObj.put("searchText", searchText);

                results = helper.sendJSONPostToCloud(SEARCH_URL, jsonObj, versionCode);
            } finally {
                searchAlreadyInProgress = false;
            }
        }
        return results;
    }

    /**
     * Runs on the calling thread; the ids are sent as a JSON array.
     */
    public static String getPrices(String imei, List<Long> selectionIds, int versionCode) throws JSONException {
        HttpRequestHelper helper = new HttpRequestHelper();

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("imei", imei);

        JSONArray jArray = new JSONArray(selectionIds);
        jsonObj.put("selectionIds", jArray);

        return helper.sendJSONPostToCloud(GETPRICES_URL, jsonObj, versionCode);
    }

    public static void updateSelected(String imei, HandleType handleType, long handle, String name, int versionCode) {
        SelectedTask task = new SelectedTask();
        task.setImei(imei);
        task.setHandleType(handleType);
        task.setHandle(handle);
        task.setName(name);
        task.setVersionCode(versionCode);
        task.execute("");
    }

    private static class  SelectedTask extends AsyncTask<String, Void, Void> {
        private String imei;
        private HandleType handleType;
        private long handle;
        private String name;
        private int versionCode;

        @Override
        protected Void doInBackground(String... params) {
            try {
                HttpRequestHelper helper = new HttpRequestHelper();

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("imei", imei);
                // The enum is sent as three booleans, and exactly one is true.
                jsonObj.put("isMarket", handleType.equals(HandleType.Market));
                jsonObj.put("isEventClassifier", handleType.equals(HandleType.EventClassifier));
                jsonObj.put("isSelection", handleType.equals(HandleType.Selection));
                jsonObj.put("handle", handle);
                jsonObj.put("name", name);
                helper.sendJSONPostToCloud(SELECTED_URL, jsonObj, versionCode);
            }
            catch (Exception e) {
                Log.e("SelectedTask", e.toString());
            }
            return null;
        }

        private void setImei(String imei) {
            this.imei = imei;
        }

        private void setHandleType(HandleType handleType) {
            this.handleType = handleType;
        }

        private void setHandle(long handle) {
            this.handle = handle;
        }

        private void setName(String name) {
            this.name = name;
        }

        private void setVersionCode(int versionCode) { this.versionCode = versionCode;}
    }
}
