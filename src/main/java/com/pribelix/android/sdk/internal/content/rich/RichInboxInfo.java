package com.pribelix.android.sdk.internal.content.rich;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server ids of the messages deleted on this device, kept in preferences as a JSON object
 * whose keys are the ids, so a later sync can resend the delete while the server still lists them.
 */
public class RichInboxInfo {
    private static final String PREFS_FILE_NAME = "OL_RICH_INBOX_INFO";
    private static final String FLAGGED_DELETIONS_KEY = "OL_FLAGGED_DELETIONS";

    private SharedPreferences preferences;

    /**
     * The settings are not read; only this context's private preferences file is used.
     */
    public RichInboxInfo(Context context, Settings settings) {
        preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored object, adds the id and writes the whole object back; flagging an id
     * already flagged leaves the set as it was.
     */
    public void flagForDeletion(int messageId) {
        JSONObject flagged = getFlaggedDeletions();
        try {
            flagged.put(String.valueOf(messageId), true);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, and neither can occur with a
            // string key and true.
            throw new IllegalStateException(e);
        }
        setFlaggedDeletions(flagged);
    }

    public boolean isFlaggedForDeletion(int messageId) {
        return getFlaggedDeletions().has(String.valueOf(messageId));
    }

    /** Replaces the kept ids with the keys of the given object. */
    public void setFlaggedDeletions(JSONObject flaggedDeletions) {
        preferences.edit().putString(FLAGGED_DELETIONS_KEY, flaggedDeletions.toString()).apply();
    }

    private JSONObject getFlaggedDeletions() {
        try {
            // With nothing stored this reads as an empty object, so no id counts as flagged before
            // the first flag.
            return new JSONObject(preferences.getString(FLAGGED_DELETIONS_KEY, "{}"));
        } catch (JSONException e) {
            // A stored value that is not a JSON object throws rather than being read as empty.
            throw new IllegalStateException(e);
        }
    }
}
