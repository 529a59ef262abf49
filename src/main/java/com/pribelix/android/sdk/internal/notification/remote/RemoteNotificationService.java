package com.pribelix.android.sdk.internal.notification.remote;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.util.List;

import org.json.JSONObject;

// SKELETON: to be written (issue 5)
public class RemoteNotificationService {
    public RemoteNotificationService(Settings settings, HttpClient httpClient, SessionService sessionService) {
    }

    public void registerDevice(String senderId, List<JSONObject> registrationParams) {
    }

    public void unregisterUser(String deviceToken) {
    }

    public void registerDeviceForToken(String deviceToken) {
    }

    public void registerDeviceForToken(String deviceToken, List<JSONObject> registrationParams) {
    }

    public void splitTestNotification(String notificationMsgText, String campaignGroupToken, OLAndroidAsyncResponseHandler handler) {
    }
}
