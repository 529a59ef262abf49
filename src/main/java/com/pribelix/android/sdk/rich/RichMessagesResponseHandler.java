package com.pribelix.android.sdk.rich;

import java.util.List;

/**
 * Receives the stored rich messages once an inbox sync is done.
 */
public interface RichMessagesResponseHandler {
    void onSuccess(List<RichMessage> messages);

    /**
     * A failed sync gives a description instead of a list.
     */
    void onFailure(String message);
}
