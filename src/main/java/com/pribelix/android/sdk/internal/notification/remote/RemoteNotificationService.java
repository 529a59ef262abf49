package com.pribelix.android.sdk.internal.notification.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.JsonAnswerHandler;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's push token with the backend, unregisters it, and runs split tests of
 * notification texts.
 */
public class RemoteNotificationService {
    private Settings settings;
    private HttpClient httpClient;
    private SessionService sessionService;
    private PayloadBuilder payloadBuilder;

    public RemoteNotificationService(Settings settings, HttpClient httpClient, SessionService sessionService) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.sessionService = sessionService;
        this.payloadBuilder = new PayloadBuilder(settings);
    }

    /**
     * Gets a push token for the sender id off the main thread, then registers it on the main
     * looper. A failed registration is only logged.
     */
    public void registerDevice(final String senderId, final List<JSONObject> registrationParams) {
        final Context context = settings.getContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token request does blocking network I/O and throws IOException, so it
                    // runs on its own thread, never on the main one.
                    final String token = GoogleCloudMessaging.getInstance(context).register(senderId);
                    // Registration is posted back to the main looper, so settings and the HTTP
                    // client are used from there, not from this worker thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            registerDeviceForToken(token, registrationParams);
                        }
                    });
                } catch (IOException e) {
                    Logger.e("OlAndroidLibrary: Device registration failed", e);
                }
            }
        }).start();
    }

    /**
     * Unregisters the given token; null means the stored one.
     */
    public void unregisterUser(String deviceToken) {
        // A null argument falls back to the stored token.
        String token = deviceToken != null ? deviceToken : settings.getDeviceToken();
        JSONObject payload = payloadBuilder.constructUnRegisterPayloadObject(token, settings.getPreviousDeviceToken(), settings.getPhash());
        httpClient.httpPostWithPayload(PribelixEndpoints.pushUrl, payload);
    }

    public void registerDeviceForToken(String deviceToken) {
        // No extra registration parameters are sent.
        registerDeviceForToken(deviceToken, null);
    }

    /**
     * Stores the token (the old one becomes the previous token) and registers it with the
     * previous token alongside.
     */
    public void registerDeviceForToken(String deviceToken, List<JSONObject> registrationParams) {
        // This must come before getPreviousDeviceToken below. Storing the new token is what moves
        // the old one into the previous slot, so the payload then carries the token being
        // replaced.
        settings.setDeviceToken(deviceToken);
        JSONObject payload = payloadBuilder.constructRegisterPayloadObject(deviceToken, settings.getPreviousDeviceToken(), settings.getPhash(), registrationParams);
        httpClient.httpPostWithPayload(PribelixEndpoints.pushUrl, payload);
    }

    /**
     * Asks which variant of a notification text to send; the answer's JSON goes to onSuccess.
     */
    public void splitTestNotification(String notificationMsgText, String campaignGroupToken, final OLAndroidAsyncResponseHandler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", notificationMsgText);
            json.put("campaign_group_token", campaignGroupToken);
            json.put("app_key", sessionService.getAppKey());
            json.put("tracking_id", sessionService.getTrackingId());
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: split test JSON error", e);
        }
        httpClient.httpPost(PribelixEndpoints.mdnABTestingUrl, json, new JsonAnswerHandler("Split test", handler));
    }
}
