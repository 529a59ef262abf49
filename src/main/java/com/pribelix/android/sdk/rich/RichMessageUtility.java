package com.pribelix.android.sdk.rich;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.content.rich.DatabaseHandler;
import com.pribelix.android.sdk.internal.content.rich.GetMessagesResponseHandler;
import com.pribelix.android.sdk.internal.content.rich.RichInboxInfo;
import com.pribelix.android.sdk.internal.content.rich.RichMessageService;
import com.pribelix.android.sdk.internal.content.rich.RichReturnMessage;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.rich.view.ImageCache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RichMessageUtility{
    
    private Settings settings;
    private RichInboxInfo richInboxInfo;
    private RichMessageService richMessageService;
    private Context context;
    private OLRichMessageAdapter richMessageAdapter;

    public RichMessageUtility(Context context){
        this.context = context;
        settings = Settings.getInstance(context);
        richInboxInfo = new RichInboxInfo(context, settings);
        richMessageService = new RichMessageService(HttpClient.getInstance(context));
    }
    
    public void setArrayAdapter(OLRichMessageAdapter adapter) {
        this.richMessageAdapter = adapter;
    }
    
    /**
     * Retrieves messages from the server and syncs them into the user's DB.
     */
    public void getMessagesFromPribelix() {
        getMessagesFromPribelix(null);
    }
    
    /**
     * Fetches the server's message state for the current table hash, then adds new messages,
     * deletes local ones the server no longer lists, and reconciles read flags.
     */
    public void getMessagesFromPribelix(final RichMessagesResponseHandler responseHandler) {

        String hash = getTableHash();
        Logger.d("DB Hash is: " + hash);
        
        final String appKey = settings.getAppKey();
        final String userId = settings.getTrackingId();

        final GetMessagesResponseHandler getMessagesResponseHandler = new GetMessagesResponseHandler() {
            @Override
            public void onSuccess(List<JSONObject> messages) {

                // open the DB and sync the server's message list into it
                final DatabaseHandler db = new DatabaseHandler(context);
                try {

                    // A null list is taken as the server reporting no change, so the handler just
                    // gets the local messages.
                    if (messages == null) {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(db.getAllMessages());
                        }
                    } else {
                        // Every id still left in this list after the server messages are handled
                        // is absent on the server and gets deleted below.
                        List<Integer> remoteIds = db.getAllRemoteIds();
                        JSONObject messagesMarkedForDeletion = new JSONObject();
                        
                        // One count per server message: counted down at once for messages needing
                        // no download, or when the download succeeds or fails.
                        final CountDownLatch messageDownloadLatch = new CountDownLatch(messages.size()); 

                        for (JSONObject message : messages) {
                            handleMessageFromServer(db, remoteIds, messagesMarkedForDeletion, message, messageDownloadLatch);
                        }
                        
                        // This must run after the loop above, because the loop removes the ids
                        // that still exist on the server.
                        for (Integer remoteId : remoteIds) {
                            RichMessage richMessage = db.getMessageUsingRemoteId(remoteId);
                            db.deleteMessage(richMessage);    
                        }
                        
                        if (richMessageAdapter != null) {
                            // pass the refreshed message list to the controller and tell it to reload
                            richMessageAdapter.refresh(db.getAllMessages());
                            richMessageAdapter.notifyDataSetChanged();
                        }

                        if (responseHandler != null) {
                            // if we're accessing main thread we need to perform an asynchronous task
                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                AsyncTask<Void,Void,Integer> task = new AsyncTask<Void, Void, Integer>() {
                                    @Override
                                    protected void onPostExecute(Integer integer) {
                                        super.onPostExecute(integer);
                                        DatabaseHandler db = new DatabaseHandler(context);
                                        responseHandler.onSuccess(db.getAllMessages());
                                        db.close();
                                    }
        
                                    @Override
                                    protected Integer doInBackground(Void... params) {
                                        try {
                                            // The wait is capped at 30 seconds; after a timeout or
                                            // interrupt the handler still gets whatever is in the
                                            // DB by then.
                                            messageDownloadLatch.await(30, TimeUnit.SECONDS);
                                        } catch (InterruptedException e) {
                                            
                                        }
                                        return 0;
                                    }
                                };
                                task.execute();
                            } else {
                                try {
                                    messageDownloadLatch.await(30, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {

                                }
                                // A separate handler is opened because the outer one is closed in
                                // the finally block below.
                                DatabaseHandler db1 = new DatabaseHandler(context);
                                responseHandler.onSuccess(db1.getAllMessages());
                                db1.close();
                            }
                        }
                        
                        // update the inbox info to no longer hold around the deleted objects for this inbox "getState"
                        richInboxInfo.setFlaggedDeletions(messagesMarkedForDeletion);
                    }
                } finally {
                    db.close();
                }
            }

            @Override
            public void onFailure(String message) {
                if (responseHandler != null) {
                    responseHandler.onFailure(message);
                }
            }

            private void handleMessageFromServer(DatabaseHandler db, List<Integer> remoteIds, JSONObject messagesMarkedForDeletion, JSONObject message, final CountDownLatch messageDownloadLatch) {
                try {
                    // The id comes as a string and must parse as an int; a value that does not
                    // parse throws NumberFormatException, which is not caught here.
                    String messageIdString = message.getString("id");
                    int messageId = Integer.valueOf(messageIdString);
                    RichMessage richMessage = db.getMessageUsingRemoteId(messageId);
                    boolean messageRequiresDownload = false;
                    if (richMessage == null) {
                        // blank message, we need to get it
                        if (richInboxInfo.isFlaggedForDeletion(messageId)) {
                            // active delete
                            richMessageService.deleteMessage(messageId, userId, appKey);
                            messagesMarkedForDeletion.put(messageIdString, true);
                        } else {
                            // new message, download it
                            messageRequiresDownload = true;
                            richMessageService.richMessageGet(messageIdString, userId, appKey, new RichReturnMessage() {
                                @Override
                                public void onSuccess(RichMessage obj) {
                                    // The count goes down once the message is stored, so a waiter
                                    // wakes with this message in the DB.
                                    DatabaseHandler hdb = new DatabaseHandler(context);
                                    try {
                                        hdb.addMessage(obj);
                                        if (richMessageAdapter != null) {
                                            richMessageAdapter.refresh(hdb.getAllMessages());
                                            richMessageAdapter.notifyDataSetChanged();
                                        }
                                    } finally {
                                        hdb.close();
                                        messageDownloadLatch.countDown();
                                    }
                                }
        
                                @Override
                                public void onFail() {
                                    messageDownloadLatch.countDown();
                                }
                            });
                        }
                    }
                    else {
                        // update the read status on this message
                        remoteIds.remove(Integer.valueOf(richMessage.getMessageId()));
                        // A non-zero read value on the server wins; a local read on a message the
                        // server shows as unread is pushed to the server instead.
                        if (message.getInt("read") != 0) {
                            // This message has a positive read value - make sure to store it
                            db.setMessageAsRead(richMessage);
                        }
                        else if (richMessage.isReadStatus()) {
                            // This message is negatively defined server side while we have a positive on file
                            // so we update it on the server now!
                            richMessageService.updateMessageReadStatus(messageId, userId, appKey);
                        }
                    }
                    // if we don't expect a download we know we're done processing this message
                    if (!messageRequiresDownload) {
                        messageDownloadLatch.countDown();
                    }
                } catch (JSONException e) {
                    // A message with bad JSON never counts down, so the waiters above run until
                    // the 30 second timeout.
                    Logger.e("OLRichLibrary: JSON Error in GetState: " + e);
                }
            }
        };

        richMessageService.richInboxGetState(userId, appKey, hash, getMessagesResponseHandler);

    }

    /**
     * Deletes the given message from the user's DB
     * 
     * Params: 
     * - {@link RichMessage} message - the Message you're flagging for deletion
     *
     * Will default the device token to OL's collected token. For specific token use {@link #deleteMessageFromDB(RichMessage message, String deviceToken)}
     */
    public void deleteMessageFromDB(RichMessage message){
        // Deletes locally and on the server, then records the delete event under the default
        // device token.
        deleteFromDB(message);
        OlAndroidLibrary.getInstance(context).registerAppEvent("Delete", "Rich Message Deleted", message.getPhash());
    }

    /**
     * Deletes the given message from the user's DB.
     * 
     * Params: 
     * - {@link RichMessage} message - the Message you're flagging for deletion
     * - {@link String} deviceToken - the UUID/Device Token you wish to credit this messages delete to
     * 
     */
    public void deleteMessageFromDB(RichMessage message, String clientsOwnDeviceUUID){
        // Same as above, but the delete event is credited to the given device UUID.
        deleteFromDB(message);
        OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Delete", "Rich Message Deleted", message.getPhash());
    }

    /**
     * Deletes the given message from the server and immediately from the DB,
     * and flags it for deletion in the inbox info.
     * 
     */
    private void deleteFromDB(RichMessage message){
        DatabaseHandler db = new DatabaseHandler(context);
        richMessageService.deleteMessage(message.getMessageId(), settings.getTrackingId(), settings.getAppKey());
        db.deleteMessage(message);
        db.close();
        // Flagging lets a later sync resend the server delete if the server still lists this
        // message.
        richInboxInfo.flagForDeletion(message.getMessageId());
    }

    /**
     * Call this method when the user opens the rich message.
     * 
     * It will update the message, data/db wise, to say that it is now read.
     * It will update the opened counts within OL as well as the control.
     * 
     * @param location - the location/screen from where the user opened the message
     * @param message - the opened message
     */
    public void openMessage(String location, RichMessage message){
        // A null location becomes empty so the event text does not contain "null".
        if (location == null) {
            location = "";
        }
        richMessageService.updateMessageReadStatus(message.getMessageId(), settings.getTrackingId(), settings.getAppKey());
        // The read state is checked before the DB update below, so first opens and re-opens are
        // told apart.
        if (message.isReadStatus()) {
            //Re-Reads
            OlAndroidLibrary.getInstance(context).registerAppEvent("Re-Read", "Rich "+location+" Message Re-Read", message.getPhash());
        }else {
            //Reads
            OlAndroidLibrary.getInstance(context).registerAppEvent("Read", "Rich "+location+" Message Opened", message.getPhash());
        }
        DatabaseHandler db = new DatabaseHandler(context);
        db.setMessageAsRead(message);
        db.close();
    }
    
    /**
     * Call this method when the user opens the rich message.
     * 
     * It will update the message, data/db wise, to say that it is now read.
     * It will update the opened counts within OL as well as the control.
     * 
     * @param message - the opened message
     */
    public void openMessage(RichMessage message){
        // Passes a null location, which the called method turns into an empty string.
        openMessage(null, message);
    }

    /**
     * Call this method when the user opens the rich message.
     * 
     * It will update the message, data/db wise, to say that it is now read.
     * It will update the opened counts within OL as well as the control.
     * 
     * @param message - the opened message
     * @param clientsOwnDeviceUUID - the device token to credit this read to
     */
    public void openMessage(RichMessage message, String clientsOwnDeviceUUID){
        // Unlike the location variant, the event text here is fixed and carries no screen name.
        richMessageService.updateMessageReadStatus(message.getMessageId(), settings.getTrackingId(), settings.getAppKey());
        if (message.isReadStatus()) {
            //Re-Reads
            OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Re-Read", "Rich Message Re-Read", message.getPhash());
        }else {
            //Reads
            OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Read", "Rich Message Opened", message.getPhash());
        }
        DatabaseHandler db = new DatabaseHandler(context);
        db.setMessageAsRead(message);
        db.close();
    }

    /**
     * To get a RHC card for display within your app.
     * This call is made locally on the device.
     * 
     * @param id - the local DB id of the message
     * @return the stored message
     */
    public RichMessage getMessageForDisplay(int id){
        DatabaseHandler db = new DatabaseHandler(context);
        RichMessage rm = db.getMessage(id);
        db.close();
        return rm;
    }

    /**
     * Gets the latest stored message, marks it as read and returns its local DB id.
     * 
     * @return int - local DB id of the latest message, or 0 when no message is stored
     */
    public int getLatestMessageId() {
        DatabaseHandler db = new DatabaseHandler(context);
        RichMessage message = db.getLatestMessage();
        if (message == null) {
            db.close();
            return 0;
        }
        db.setMessageAsRead(message);
        db.close();
        return message.getLocalDbId();
    }

    /**
     * Will clean up all the locally stored RHC messages that have expired.
     */
    public void removeExpiredMessages(){
        DatabaseHandler db = new DatabaseHandler(context);
        db.deleteAllExpiredMessages();
        db.close();
    }

    /**
     * Returns all the messages stored in the local DB.
     */
    public List<RichMessage> getAll(){
        DatabaseHandler db = new DatabaseHandler(context);
        List<RichMessage> messages = db.getAllMessages();
        db.close();
        return messages;
    }

    /**
     * Need to get a hash of all the messages in the database to see if we need to update or change the message list.
     * 
     * Returns the hash string. 
     * 
     */
    public String getTableHash(){
        DatabaseHandler db = new DatabaseHandler(context);
        JSONObject hashList = db.getAllForHash();
        db.close();
        // The server compares this hash with its own state to decide whether to send the message
        // list, so the JSON layout must stay stable.
        String hashListJSON = hashList.toString();
        Logger.d("OLRichLibrary: GetState JSON String: "+hashListJSON);
        return md5(hashListJSON);
    }

    /**
     * To get the number of unread messages.
     * 
     * @return int - number of unread messages
     */
    public static int getUnreadCount(Context context){
        DatabaseHandler db = new DatabaseHandler(context);
        int count = db.getUnreadCount();
        db.close();
        return count;
    }
    
    /**
     * To get the image associated with the message (from the local cache or from the database)
     *
     * @param message
     */ 
    public Bitmap getImageForMessage(RichMessage message) {
        Bitmap bitmap = null;
        // Messages with no card image URL, null or empty, never use the cache or the DB.
        if (message.getCardImageUrl() == null || "".equals(message.getCardImageUrl())) {
            // no image defined, forget it
            return null;
        }

        // The memory cache is keyed by the image URL, so messages sharing a URL share a cached
        // bitmap.
        bitmap = ImageCache.getBitmapFromMemCache(message.getCardImageUrl());
        
        if (bitmap == null) {
            // nothing in the cache, look in the database
            DatabaseHandler databaseHandler = new DatabaseHandler(context);
            try {
                bitmap = databaseHandler.loadImageForMessage(message);
            } finally {
                databaseHandler.close();
            }

        }   

        return bitmap;
    }
    
    /**
     * When we have downloaded an image for a message we want to add it to the database and to the cache
     */
    public void saveImageForMessage(RichMessage message, Bitmap bitmap) {
        if (message.getCardImageUrl() == null || "".equals(message.getCardImageUrl())) {
            // no image defined, forget it
            return;
        }
        
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        try {
            // The DB is written before the cache, so a failed DB write leaves the cache unchanged.
            databaseHandler.addImageToMessage(message, bitmap);
            ImageCache.addBitmapToMemoryCache(message.getCardImageUrl(), bitmap);
        } finally {
            databaseHandler.close();
        }

    }
    
    /**
     * Returns the digest as lowercase hex, two characters per byte: 16 MD5 bytes give 32
     * characters. Returns null if MD5 is unavailable.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            // Uses the platform default charset, so the hash depends on it for non-ASCII text.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            final int LEN = messageDigest.length;
            StringBuilder hexString = new StringBuilder(LEN<<1);
            for (int i = 0; i < messageDigest.length; i++) {
                // Writes the high nibble then the low one; a byte 0x0a becomes "0a", keeping the
                // leading zero.
                hexString.append(Character.forDigit((messageDigest[i] &0xf0)>>4, 16));
                hexString.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
            } 
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Logger.e("OLRichLibrary: Error Generating MD5: "+e);
        }
        return null;
    }
    
}
