package com.evvazo.android.betdaqplus;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: to be written (issue 3)
public class HttpRequestHelper {
    public String sendJSONPostToCloud(String url, JSONObject json, int versionCode) throws JSONException {
        return null;
    }

    public String sendGet(String baseUrl, String path) {
        return null;
    }
}
