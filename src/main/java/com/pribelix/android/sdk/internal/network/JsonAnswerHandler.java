package com.pribelix.android.sdk.internal.network;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.log.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands an answer's JSON to the caller's onSuccess; a failed request, an error status or an
 * answer that is not JSON goes to its onFailure, named after what was asked for.
 */
public class JsonAnswerHandler implements HttpResponseHandler {
    private final String what;
    private final OLAndroidAsyncResponseHandler handler;

    public JsonAnswerHandler(String what, OLAndroidAsyncResponseHandler handler) {
        this.what = what;
        this.handler = handler;
    }

    @Override
    public void onFailure(IOException e) {
        // getMessage can be null, which then shows as the text null.
        handler.onFailure(what + " failed: " + e.getMessage());
    }

    @Override
    public void onError(String responseData, int code) {
        handler.onFailure(what + " error " + code + ": " + responseData);
    }

    @Override
    public void onResponse(String responseData) {
        try {
            // A body holding a JSON array is not an object, so it goes to onFailure.
            handler.onSuccess(new JSONObject(responseData));
        } catch (JSONException e) {
            // Logged with the cause, since the caller only gets text.
            Logger.e("OlAndroidLibrary: " + what + " answer is not JSON", e);
            handler.onFailure(what + " answer is not JSON: " + responseData);
        }
    }
}
