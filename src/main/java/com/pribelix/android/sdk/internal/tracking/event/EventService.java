package com.pribelix.android.sdk.internal.tracking.event;

import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

// SKELETON: to be written (issue 5)
public class EventService {
    public EventService(Settings settings, HttpClient httpClient) {
    }

    public void registerAppEvent(String eventType, String eventLabel) {
    }

    public void registerAppEvent(String eventType, String eventLabel, String pHash) {
    }

    public void registerAppEventForDevice(String clientsOwnDeviceUuid, String eventType, String eventLabel) {
    }

    public void registerAppEventForDevice(String clientsOwnDeviceUuid, String eventType, String eventLabel, String pHash) {
    }
}
