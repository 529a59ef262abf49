package com.pribelix.android.sdk.internal.tracking.event;

import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONObject;

/**
 * Reports app events. The ForDevice forms first replace the stored device id with one made from
 * the caller's own device uuid.
 */
public class EventService {
    private Settings settings;
    private HttpClient httpClient;
    private PayloadBuilder payloadBuilder;

    public EventService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.payloadBuilder = new PayloadBuilder(settings);
    }

    /**
     * Registers an event under the current pHash.
     */
    public void registerAppEvent(String eventType, String eventLabel) {
        // The pHash is read from settings when the event is sent.
        registerAppEvent(eventType, eventLabel, settings.getPhash());
    }

    public void registerAppEvent(String eventType, String eventLabel, String pHash) {
        JSONObject payload = payloadBuilder.constructAppEventPayloadObject(eventType, eventLabel, pHash);
        httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
    }

    public void registerAppEventForDevice(String clientsOwnDeviceUuid, String eventType, String eventLabel) {
        // This is set before sending, as the payload is built from settings. The replacement is
        // stored, so it stays in place after this event.
        settings.setDeviceUuidKey(clientsOwnDeviceUuid);
        registerAppEvent(eventType, eventLabel);
    }

    public void registerAppEventForDevice(String clientsOwnDeviceUuid, String eventType, String eventLabel, String pHash) {
        // This is the same as above, but with the caller's pHash.
        settings.setDeviceUuidKey(clientsOwnDeviceUuid);
        registerAppEvent(eventType, eventLabel, pHash);
    }
}
