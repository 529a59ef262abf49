package com.evvazo.android.betdaqplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInSetup;

public class GcmIntentServiceTest extends StandInSetup {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent message(String... extras) {
        // This mimics a GCM delivery: the RECEIVE action with the app's package as category.
        // Extras come in name/value pairs, so an odd count throws.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private List<Notification> handle(Intent intent) {
        // onHandleIntent is called directly, so the service's work runs on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushShowsNotificationThatOpensMainActivityWithTheExtras() {
        // The broadcast reaches the app's receiver, which is expected to start GcmIntentService.
        app.sendBroadcast(message("ALERT", "Goal! 2-1", "p", "ph4sh01", "from", "1234"));
        // The main looper is idled so the broadcast is delivered before the started service is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        List<Notification> shown = handle(started);
        assertEquals(1, shown.size());
        assertEquals("Evvazo+", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Goal! 2-1", shadowOf(shown.get(0)).getContentText());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ph4sh01", open.getStringExtra("p"));
        assertEquals("Goal! 2-1", open.getStringExtra("ALERT"));

        // MainActivity registers the extras with the library: the session it starts carries the pHash.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("ph4sh01", server.await("api/0.8/session").payload().optString("phash"));
    }

    @Test
    public void urbanAirshipSendErrorAndDeletedMessagesShowNone() {
        // getAllNotifications holds everything shown so far. An empty list after the third call
        // means none of the three messages showed one.
        handle(message("ALERT", "a", "com.urbanairship.push.PUSH_ID", "1"));
        handle(message("ALERT", "b", "message_type", "send_error"));
        assertTrue(handle(message("ALERT", "c", "message_type", "deleted_messages")).isEmpty());
    }
}
