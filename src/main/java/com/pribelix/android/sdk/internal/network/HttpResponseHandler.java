package com.pribelix.android.sdk.internal.network;

import java.io.IOException;

/**
 * Receives the outcome of an HttpClient request on the main looper.
 */
public interface HttpResponseHandler {
    void onFailure(IOException e);

    /**
     * A request that completed with a non-2xx status; the body may be empty.
     */
    void onError(String responseData, int code);

    void onResponse(String responseData);
}
