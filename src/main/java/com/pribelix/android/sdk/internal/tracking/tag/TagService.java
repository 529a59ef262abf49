package com.pribelix.android.sdk.internal.tracking.tag;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.JsonAnswerHandler;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.util.List;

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
        // tagType must not be null. Its string value is sent as the tag's type.
        JSONObject payload = payloadBuilder.constructSetTagPayloadObject(tagName, tagValue, tagType.getValue(), settings.getPhash());
        // The tag name goes into the URL as well as into the payload.
        httpClient.httpPost(PribelixEndpoints.getTagUrl(sessionService.getAppKey(), sessionService.getTrackingId(), tagName), payload);
    }

    /**
     * Hands the answer's JSON to onSuccess; a failed request, an error status or an answer that
     * is not JSON goes to onFailure.
     */
    public void getTagValue(String tagName, final OLAndroidAsyncResponseHandler handler) {
        // This uses the same per-tag URL that setTagValue posts to, read here with GET.
        String url = PribelixEndpoints.getTagUrl(sessionService.getAppKey(), sessionService.getTrackingId(), tagName);
        httpClient.httpGet(url, new JsonAnswerHandler("Tag value", handler));
    }

    public void deleteTagAll() {
        // One request removes every tag of the current app key and tracking id.
        httpClient.httpDelete(PribelixEndpoints.deleteTagUrl(sessionService.getAppKey(), sessionService.getTrackingId()));
    }

    public void batchSetTag(List<JSONObject> tags) {
        // Each JSONObject is one tag. The batch goes to the common tag URL with a single pHash,
        // not to per-tag URLs.
        httpClient.httpPost(PribelixEndpoints.tagUrl, payloadBuilder.constructBatchSetTagPayloadObject(tags, settings.getPhash()));
    }
}
