package com.pribelix.android.sdk.internal.content.rich;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribelix.android.sdk.rich.RichMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local store of the rich inbox: one table with a row per message, keyed by a local id, and
 * the message's card image as a PNG in the same row.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ol_rich_messages.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MESSAGES = "messages";
    private static final String KEY_ID = "id";
    private static final String KEY_REMOTE_ID = "remote_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";
    private static final String KEY_PHASH = "phash";
    private static final String KEY_CARD_IMAGE_URL = "card_image_url";
    private static final String KEY_READ = "read";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_IMAGE = "image";

    private static final String[] MESSAGE_COLUMNS = {KEY_ID, KEY_REMOTE_ID, KEY_TITLE, KEY_TEXT, KEY_PHASH,
            KEY_CARD_IMAGE_URL, KEY_READ, KEY_EXPIRY};

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_REMOTE_ID + " INTEGER, "
                + KEY_TITLE + " TEXT, "
                + KEY_TEXT + " TEXT, "
                + KEY_PHASH + " TEXT, "
                + KEY_CARD_IMAGE_URL + " TEXT, "
                + KEY_READ + " INTEGER, "
                + KEY_EXPIRY + " INTEGER, "
                + KEY_IMAGE + " BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    /**
     * Stores the message as a new row and gives it the row's local id.
     */
    public void addMessage(RichMessage message) {
        ContentValues values = new ContentValues();
        values.put(KEY_REMOTE_ID, message.getMessageId());
        values.put(KEY_TITLE, message.getTitle());
        values.put(KEY_TEXT, message.getText());
        values.put(KEY_PHASH, message.getPhash());
        values.put(KEY_CARD_IMAGE_URL, message.getCardImageUrl());
        values.put(KEY_READ, message.isReadStatus() ? 1 : 0);
        values.put(KEY_EXPIRY, message.getExpiry());
        message.setLocalDbId((int) getWritableDatabase().insert(TABLE_MESSAGES, null, values));
    }

    /** The message with that local id, null when there is none. */
    public RichMessage getMessage(int localId) {
        return getOneMessage(KEY_ID + " = ?", String.valueOf(localId), null);
    }

    /** The message with that server id, null when there is none. */
    public RichMessage getMessageUsingRemoteId(int remoteId) {
        return getOneMessage(KEY_REMOTE_ID + " = ?", String.valueOf(remoteId), null);
    }

    /** The message stored last, null when there is none. */
    public RichMessage getLatestMessage() {
        return getOneMessage(null, null, KEY_ID + " DESC");
    }

    /** All messages in the order they were stored. */
    public List<RichMessage> getAllMessages() {
        List<RichMessage> messages = new ArrayList<RichMessage>();
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, MESSAGE_COLUMNS, null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                messages.add(toMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /** The server ids of all stored messages, in a list the caller may change. */
    public List<Integer> getAllRemoteIds() {
        List<Integer> remoteIds = new ArrayList<Integer>();
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[]{KEY_REMOTE_ID}, null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                remoteIds.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return remoteIds;
    }

    public void deleteMessage(RichMessage message) {
        getWritableDatabase().delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[]{String.valueOf(message.getLocalDbId())});
    }

    /** Stores the read flag for the message's row and sets it on the message too. */
    public void setMessageAsRead(RichMessage message) {
        ContentValues values = new ContentValues();
        values.put(KEY_READ, 1);
        getWritableDatabase().update(TABLE_MESSAGES, values, KEY_ID + " = ?", new String[]{String.valueOf(message.getLocalDbId())});
        message.setReadStatus(true);
    }

    /** Deletes the messages whose expiry is set (not 0) and has passed. */
    public void deleteAllExpiredMessages() {
        getWritableDatabase().delete(TABLE_MESSAGES, KEY_EXPIRY + " > 0 AND " + KEY_EXPIRY + " < ?",
                new String[]{String.valueOf(System.currentTimeMillis())});
    }

    public int getUnreadCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES, KEY_READ + " = 0");
    }

    /**
     * The inbox state the server compares with its own: server id (as a string key) to read flag
     * (0 or 1), in ascending server id order, e.g. {"101":1,"102":0}.
     */
    public JSONObject getAllForHash() {
        JSONObject state = new JSONObject();
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[]{KEY_REMOTE_ID, KEY_READ}, null, null, null, null, KEY_REMOTE_ID);
        try {
            while (cursor.moveToNext()) {
                state.put(String.valueOf(cursor.getInt(0)), cursor.getInt(1));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return state;
    }

    /** Keeps the bitmap as a PNG in the message's row. */
    public void addImageToMessage(RichMessage message, Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE, png.toByteArray());
        getWritableDatabase().update(TABLE_MESSAGES, values, KEY_ID + " = ?", new String[]{String.valueOf(message.getLocalDbId())});
    }

    /** The image kept for the message, null when there is none. */
    public Bitmap loadImageForMessage(RichMessage message) {
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[]{KEY_IMAGE}, KEY_ID + " = ?",
                new String[]{String.valueOf(message.getLocalDbId())}, null, null, null);
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            byte[] png = cursor.getBlob(0);
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } finally {
            cursor.close();
        }
    }

    private RichMessage getOneMessage(String selection, String selectionArg, String orderBy) {
        String[] selectionArgs = selection == null ? null : new String[]{selectionArg};
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, MESSAGE_COLUMNS, selection, selectionArgs, null, null, orderBy, "1");
        try {
            return cursor.moveToFirst() ? toMessage(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Builds the message from a row of MESSAGE_COLUMNS the way the server's JSON would give it. */
    private static RichMessage toMessage(Cursor cursor) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", cursor.getInt(1));
            json.put("title", cursor.getString(2));
            json.put("text", cursor.getString(3));
            json.put("phash", cursor.getString(4));
            json.put("card_image_url", cursor.getString(5));
            json.put("read", cursor.getInt(6));
            json.put("expiry", cursor.getLong(7));
            RichMessage message = new RichMessage(json);
            message.setLocalDbId(cursor.getInt(0));
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
