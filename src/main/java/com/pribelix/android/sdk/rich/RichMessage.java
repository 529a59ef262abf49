package com.pribelix.android.sdk.rich;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: to be written (issue 8)
public class RichMessage {
    public RichMessage(JSONObject json) throws JSONException { }

    public int getMessageId() { return 0; }

    public boolean isReadStatus() { return false; }

    public String getPhash() { return null; }

    public String getCardImageUrl() { return null; }

    public int getLocalDbId() { return 0; }
}
