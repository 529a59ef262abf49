package com.pribelix.android.sdk;

import org.json.JSONObject;

/**
 * Receives the answer of an asynchronous library call, such as a tag value or a split test.
 */
public interface OLAndroidAsyncResponseHandler {
    void onSuccess(JSONObject response);

    void onFailure(String message);
}
