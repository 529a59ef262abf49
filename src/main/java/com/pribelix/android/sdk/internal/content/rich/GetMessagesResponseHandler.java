package com.pribelix.android.sdk.internal.content.rich;

import org.json.JSONObject;

import java.util.List;

/**
 * Receives the inbox state rows; a null list means the state is unchanged.
 */
public interface GetMessagesResponseHandler {
    void onSuccess(List<JSONObject> messages);

    /**
     * Receives a readable reason for the failure.
     */
    void onFailure(String message);
}
