package com.evvazo.android.betdaqplus;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls to the cloud service and the download server; call from a background task.
 */
public class HttpRequestHelper {
    private static final String TAG = "HttpRequestHelper";

    /**
     * Adds versionCode to the JSON and posts it to the cloud service at mobileCloudSite + url.
     * Returns the response body, or null when the request fails or the status is not 2xx.
     */
    public String sendJSONPostToCloud(String url, JSONObject json, int versionCode) throws JSONException {
        json.put("versionCode", versionCode);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(EvvazoApp.mobileCloudSite + url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            return readBody(connection);
        } catch (IOException e) {
            Log.e(TAG, url + ": " + e);
            return null;
        }
    }

    /**
     * Gets baseUrl + path and returns the body, or null when the request fails or the status is
     * not 2xx.
     */
    public String sendGet(String baseUrl, String path) {
        try {
            return readBody((HttpURLConnection) new URL(baseUrl + path).openConnection());
        } catch (IOException e) {
            Log.e(TAG, path + ": " + e);
            return null;
        }
    }

    // Reads the body as UTF-8 text; a status other than 2xx gives null.
    private String readBody(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                Log.e(TAG, connection.getURL() + " answered " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
