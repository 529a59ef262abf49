package com.pribelix.android.sdk.internal.content.rich;

import android.content.Context;
import android.graphics.Bitmap;

import com.pribelix.android.sdk.rich.RichMessage;

import java.util.List;

import org.json.JSONObject;

// SKELETON: to be written (issue 8)
public class DatabaseHandler {
    public DatabaseHandler(Context context) { }

    public void addMessage(RichMessage message) { }

    public RichMessage getMessage(int localId) { return null; }

    public RichMessage getMessageUsingRemoteId(int remoteId) { return null; }

    public List<RichMessage> getAllMessages() { return null; }

    public List<Integer> getAllRemoteIds() { return null; }

    public RichMessage getLatestMessage() { return null; }

    public void deleteMessage(RichMessage message) { }

    public void setMessageAsRead(RichMessage message) { }

    public void deleteAllExpiredMessages() { }

    public int getUnreadCount() { return 0; }

    public JSONObject getAllForHash() { return null; }

    public void addImageToMessage(RichMessage message, Bitmap bitmap) { }

    public Bitmap loadImageForMessage(RichMessage message) { return null; }

    public void close() { }
}
