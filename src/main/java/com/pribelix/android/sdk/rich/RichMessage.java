package com.pribelix.android.sdk.rich;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rich inbox message, as the backend's get-notification answer gives it and as the local DB
 * stores it.
 */
public class RichMessage {
    /**
     * This is not read from JSON; it is set once the message is stored.
     */
    private int localDbId;
    private int messageId;
    private String title;
    private String text;
    private String phash;
    private String cardImageUrl;
    private boolean readStatus;
    private long expiry;

    /**
     * Reads "id", "title", "text" and "phash", which must be there, and the optional
     * "card_image_url", "read" (non-zero when read) and "expiry" (epoch milliseconds, 0 for none).
     */
    public RichMessage(JSONObject json) throws JSONException {
        // getInt and getString throw JSONException when a key is missing, so no message is built
        // without these.
        messageId = json.getInt("id");
        title = json.getString("title");
        text = json.getString("text");
        phash = json.getString("phash");
        // A missing image URL gives null, not an empty string.
        cardImageUrl = json.optString("card_image_url", null);
        // A missing "read" gives 0, so the message counts as unread.
        readStatus = json.optInt("read") != 0;
        // A missing "expiry" gives 0, meaning no expiry.
        expiry = json.optLong("expiry");
    }

    /** The server's id of the message. */
    public int getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getPhash() {
        return phash;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public boolean isReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    /** Epoch milliseconds after which the message is removed, 0 for never. */
    public long getExpiry() {
        return expiry;
    }

    /** The id of the message's row in the local DB, 0 until it is stored. */
    public int getLocalDbId() {
        return localDbId;
    }

    public void setLocalDbId(int localDbId) {
        this.localDbId = localDbId;
    }
}
