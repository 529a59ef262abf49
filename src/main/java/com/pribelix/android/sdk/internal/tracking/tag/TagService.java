package com.pribelix.android.sdk.internal.tracking.tag;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets, reads and deletes the tags of the current app key and tracking id.
 */
public class TagService {
    private Settings settings;
    private HttpClient httpClient;
    private SessionService sessionService;
    private PayloadBuilder payloadBuilder;

    public TagService(Settings settings, HttpClient httpClient, SessionService sessionService) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.sessionService = sessionService;
        this.payloadBuilder = new PayloadBuilder(settings);
    }

    public void setTagValue(String tagName, String tagValue, TagType tagType) {
        JSONObject payload = payloadBuilder.constructSetTagPayloadObject(tagName, tagValue, tagType.getValue(), settings.getPhash());
        httpClient.httpPost(PribelixEndpoints.getTagUrl(sessionService.getAppKey(), sessionService.getTrackingId(), tagName), payload);
    }

    /**
     * Hands the answer's JSON to onSuccess; a failed request, an error status or an answer that
     * is not JSON goes to onFailure.
     */
    public void getTagValue(String tagName, final OLAndroidAsyncResponseHandler handler) {
        String url = PribelixEndpoints.getTagUrl(sessionService.getAppKey(), sessionService.getTrackingId(), tagName);
        httpClient.httpGet(url, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                handler.onFailure("Failure getting the tag value: " + e.getMessage());
            }

            @Override
            public void onError(String responseData, int code) {
                handler.onFailure("Error " + code + " getting the tag value: " + responseData);
            }

            @Override
            public void onResponse(String responseData) {
                try {
                    handler.onSuccess(new JSONObject(responseData));
                } catch (JSONException e) {
                    Logger.e("OlAndroidLibrary: tag value is not JSON", e);
                    handler.onFailure("Tag value is not JSON: " + responseData);
                }
            }
        });
    }

    public void deleteTagAll() {
        httpClient.httpDelete(PribelixEndpoints.deleteTagUrl(sessionService.getAppKey(), sessionService.getTrackingId()));
    }

    public void batchSetTag(List<JSONObject> tags) {
        httpClient.httpPost(PribelixEndpoints.tagUrl, payloadBuilder.constructBatchSetTagPayloadObject(tags, settings.getPhash()));
    }
}
