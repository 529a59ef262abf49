package com.pribelix.android.sdk.rich;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pribelix.android.sdk.internal.content.rich.DatabaseHandler;
import com.pribelix.android.sdk.internal.content.rich.RichInboxInfo;
import com.pribelix.android.sdk.internal.content.rich.RichMessageService;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.rich.view.ImageCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import standin.StandInSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rich inbox through RichMessageUtility against the stand-in inbox (inbox.json: 101-104). */
public class RichMessageUtilityTest extends StandInSetup {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh application and utility are used per test, with the local database starting empty.
     */
    private final RichMessageUtility rich = new RichMessageUtility(app);

    @Test
    public void syncStoresMessagesThenReconcilesWithServer() throws Exception {
        OLRichMessageAdapter adapter = new OLRichMessageAdapter(app, new ArrayList<RichMessage>());
        // With an adapter set, a sync also fills it.
        rich.setArrayAdapter(adapter);
        assertEquals(Arrays.asList(101, 102, 103, 104), sync());
        assertEquals(Arrays.asList(101, 102, 103, 104), ids(rich.getAll()));
        assertEquals(4, adapter.getCount());
        assertEquals("Welcome to Evvazo+", ((TextView) adapter.getView(0, null, new FrameLayout(app))).getText().toString());
        assertEquals("http://127.0.0.1/cards/welcome.png", adapter.getItem(0).getCardImageUrl());

        // The server marks 101 read and drops 103; here 102 is read and 104 deleted (its delete unsent).
        Settings settings = Settings.getInstance(app);
        // Server-side changes go through the service; local ones go straight to the database, so
        // each side differs from the other.
        RichMessageService service = new RichMessageService(HttpClient.getInstance(app));
        service.updateMessageReadStatus(101, settings.getTrackingId(), settings.getAppKey());
        service.deleteMessage(103, settings.getTrackingId(), settings.getAppKey());
        DatabaseHandler db = new DatabaseHandler(app);
        db.setMessageAsRead(db.getMessageUsingRemoteId(102));
        db.deleteMessage(db.getMessageUsingRemoteId(104));
        db.close();
        // 104 is flagged as a pending delete, as if its request had not reached the server.
        new RichInboxInfo(app, settings).flagForDeletion(104);
        // Waits until the test server has handled every request, so the next sync sees their
        // effect.
        server.settle();

        // 103 is dropped by the server and 104 locally. 101 takes the server's read status, and
        // the local read of 102 and the pending delete of 104 are sent.
        assertEquals(Arrays.asList(101, 102), sync());
        assertTrue(rich.getAll().get(0).isReadStatus());
        assertEquals(102, last("mark-read").payload().getInt("notification_id"));
        assertEquals(104, last("mark-deleted").payload().getInt("notification_id"));

        // Both sides now agree: the 304 gives the stored messages and leaves the adapter alone.
        adapter.clear();
        assertEquals(Arrays.asList(101, 102), sync());
        // The adapter stays empty, proving the 304 path does not refill it.
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void openSendsReadThenReRead() throws Exception {
        sync();
        RichMessage message = rich.getAll().get(1);
        // Opening an unread message sends mark-read and a "Read" event.
        rich.openMessage("Inbox", message);
        assertEquals(102, server.await("mark-read").payload().getInt("notification_id"));
        assertEquals("4b81d0c5", server.await("register_app_event").payload().getString("phash"));
        // The message is read back from the database to get its updated read status.
        RichMessage stored = rich.getMessageForDisplay(message.getLocalDbId());
        assertTrue(stored.isReadStatus());
        // Opening an already read message sends "Re-Read" and a second mark-read.
        rich.openMessage("Inbox", stored);
        server.settle();
        assertEquals(Arrays.asList("Read", "Re-Read"), eventTypes());
        assertEquals(2, server.requests("mark-read").size());
    }

    @Test
    public void deleteSendsDeleteAndFlagsMessage() throws Exception {
        sync();
        // Deleting removes the message locally, sends mark-deleted and keeps a deletion flag.
        rich.deleteMessageFromDB(rich.getAll().get(0));
        assertEquals(101, server.await("mark-deleted").payload().getInt("notification_id"));
        assertEquals(Arrays.asList("Delete"), eventTypes());
        assertEquals(Arrays.asList(102, 103, 104), ids(rich.getAll()));
        assertTrue(new RichInboxInfo(app, Settings.getInstance(app)).isFlaggedForDeletion(101));
    }

    @Test
    public void unreadLatestExpiredAndImages() throws Exception {
        // With an empty database the latest id is 0.
        assertEquals(0, rich.getLatestMessageId());
        sync();
        assertEquals(4, RichMessageUtility.getUnreadCount(app));
        // Fetching a message for display marks it read, so the unread count drops from 4 to 3.
        assertEquals(104, rich.getMessageForDisplay(rich.getLatestMessageId()).getMessageId());
        assertEquals(3, RichMessageUtility.getUnreadCount(app));
        // 102 expires in 2100, 103 expired in 2010.
        rich.removeExpiredMessages();
        assertEquals(Arrays.asList(101, 102, 104), ids(rich.getAll()));

        RichMessage welcome = rich.getAll().get(0);
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.setPixel(1, 2, Color.RED);
        rich.saveImageForMessage(welcome, image);
        // The first read comes from the in-memory cache, so it is the same object.
        assertSame(image, rich.getImageForMessage(welcome));
        Field cache = ImageCache.class.getDeclaredField("memoryCache");
        cache.setAccessible(true);
        ((LruCache<?, ?>) cache.get(null)).evictAll();
        Bitmap stored = rich.getImageForMessage(welcome);
        assertEquals(Arrays.asList(4, 4, Color.RED), Arrays.asList(stored.getWidth(), stored.getHeight(), stored.getPixel(1, 2)));
    }

    /** Syncs with the stand-in; returns the remote ids the handler got. */
    private List<Integer> sync() {
        final List<Integer> got = new ArrayList<>();
        rich.getMessagesFromPribelix(new RichMessagesResponseHandler() {
            @Override
            public void onSuccess(List<RichMessage> messages) {
                got.addAll(ids(messages));
            }

            @Override
            public void onFailure(String message) {
                // Any failure of the sync fails the test.
                fail(message);
            }
        });
        // The handler has only run once the server has settled, so the list is complete here.
        server.settle();
        return got;
    }

    private static List<Integer> ids(List<RichMessage> messages) {
        List<Integer> ids = new ArrayList<>();
        for (RichMessage message : messages) {
            ids.add(message.getMessageId());
        }
        return ids;
    }

    private StandInServer.Request last(String pathPart) {
        // Returns the latest request whose path contains pathPart; it throws if there is none.
        List<StandInServer.Request> found = server.requests(pathPart);
        return found.get(found.size() - 1);
    }

    private List<String> eventTypes() throws Exception {
        List<String> types = new ArrayList<>();
        for (StandInServer.Request event : server.requests("register_app_event")) {
            types.add(event.payload().getString("event_type"));
        }
        return types;
    }
}
