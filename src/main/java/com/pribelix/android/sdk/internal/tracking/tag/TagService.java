package com.pribelix.android.sdk.internal.tracking.tag;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.util.List;

import org.json.JSONObject;

// SKELETON: to be written (issue 5)
public class TagService {
    public TagService(Settings settings, HttpClient httpClient, SessionService sessionService) {
    }

    public void setTagValue(String tagName, String tagValue, TagType tagType) {
    }

    public void getTagValue(String tagName, OLAndroidAsyncResponseHandler handler) {
    }

    public void deleteTagAll() {
    }

    public void batchSetTag(List<JSONObject> tags) {
    }
}
