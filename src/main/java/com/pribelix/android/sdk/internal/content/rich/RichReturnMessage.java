package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.rich.RichMessage;

/**
 * Receives one downloaded rich message.
 */
public interface RichReturnMessage {
    void onSuccess(RichMessage message);

    /**
     * No reason is passed for the failure.
     */
    void onFail();
}
