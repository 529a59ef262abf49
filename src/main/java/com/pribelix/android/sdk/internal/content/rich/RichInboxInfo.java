package com.pribelix.android.sdk.internal.content.rich;

import android.content.Context;

import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONObject;

// SKELETON: to be written (issue 8)
public class RichInboxInfo {
    public RichInboxInfo(Context context, Settings settings) { }

    public void flagForDeletion(int messageId) { }

    public boolean isFlaggedForDeletion(int messageId) { return false; }

    public void setFlaggedDeletions(JSONObject flaggedDeletions) { }
}
