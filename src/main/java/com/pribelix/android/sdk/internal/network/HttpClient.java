package com.pribelix.android.sdk.internal.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pribelix.android.sdk.internal.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per process. Requests run on a single background thread, one at a time in the order made,
 * and their outcome is handed to the handler on the main looper.
 */
public class HttpClient {
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static HttpClient instance;

    /**
     * One thread, so requests never overlap and finish in the order queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpClient() {
    }

    /**
     * The context is neither kept nor used; every caller gets the same instance.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void httpPost(String url, JSONObject json, HttpResponseHandler handler) {
        request("POST", url, json, handler);
    }

    /**
     * With no handler the response is read and logged, then dropped.
     */
    public void httpPost(String url, JSONObject json) {
        request("POST", url, json, null);
    }

    public void httpPostWithPayload(String url, JSONObject json) {
        // Sends {"payload": json}, not the object itself.
        request("POST", url, wrapInPayload(json), null);
    }

    public void httpPutWithPayload(String url, JSONObject json) {
        request("PUT", url, wrapInPayload(json), null);
    }

    public void httpDelete(String url) {
        request("DELETE", url, null, null);
    }

    public void httpGet(String url, HttpResponseHandler handler) {
        request("GET", url, null, handler);
    }

    /**
     * Sends each field of the object as a URL-encoded query parameter.
     */
    public void httpGet(String url, JSONObject params, HttpResponseHandler handler) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values go through toString, so a nested object or array is sent as its JSON text and
            // JSONObject.NULL as the text null.
            builder.appendQueryParameter(key, params.opt(key).toString());
        }
        request("GET", builder.build().toString(), null, handler);
    }

    private static JSONObject wrapInPayload(JSONObject json) {
        JSONObject body = new JSONObject();
        try {
            // put only throws for a null key or a non-finite number, so this fixed key never
            // reaches the catch.
            body.put("payload", json);
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: could not wrap the payload", e);
        }
        return body;
    }

    private void request(final String method, final String url, final JSONObject body, final HttpResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod(method);
                        connection.setConnectTimeout(TIMEOUT_MILLIS);
                        connection.setReadTimeout(TIMEOUT_MILLIS);
                        connection.setRequestProperty("Accept", "application/json");
                        if (body != null) {
                            // Encoded first so the UTF-8 bytes, not the characters, are what is
                            // written.
                            byte[] bytes = body.toString().getBytes("UTF-8");
                            // Must be set before getOutputStream, or the body cannot be written.
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            OutputStream out = connection.getOutputStream();
                            out.write(bytes);
                            out.close();
                        }
                        final int code = connection.getResponseCode();
                        // For status 400 and above the body is on the error stream, and
                        // getInputStream would throw.
                        final String data = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                        Logger.v("OlAndroidLibrary: " + method + " " + url + " -> " + code);
                        if (handler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only 2xx counts as success; any other status, including an
                                    // unfollowed 3xx, goes to onError with its body.
                                    if (code >= 200 && code < 300) {
                                        handler.onResponse(data);
                                    } else {
                                        handler.onError(data, code);
                                    }
                                }
                            });
                        }
                    } finally {
                        // In finally, so the connection is released after success and after an
                        // IOException alike.
                        connection.disconnect();
                    }
                } catch (final IOException e) {
                    Logger.w("OlAndroidLibrary: " + method + " " + url + " failed: " + e);
                    if (handler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onFailure(e);
                            }
                        });
                    }
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream returns null when there is no body, which reads as an empty string.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
