package com.pribelix.android.sdk.notification.local;

import static com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.evvazo.android.betdaqplus.R;
import com.evvazo.android.betdaqplus.ThirdPartyActivity;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.List;

import standin.StandInSetup;

/**
 * Scheduling, firing, rescheduling and cancelling of local notifications, observed through
 * Robolectric's alarm and notification shadows.
 */
public class LocalNotificationTest extends StandInSetup {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    private OlAndroidLibrary lib() {
        return OlAndroidLibrary.getInstance(context);
    }

    private String schedule(long delay) {
        // Arguments are text, campaign, delay in ms, metadata, the activity to open, and the icon.
        return lib().scheduleLocalNotification("Goal!", "camp1", delay, "meta1", ThirdPartyActivity.class, R.drawable.notification_icon);
    }

    private JSONObject listed() {
        return Settings.getInstance(context).getScheduledLocalNotifications();
    }

    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // The fired alarm's broadcast only runs once the main looper is idled, so the notification
        // exists only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledAlarmShowsNotificationOpeningActivity() throws Exception {
        String id = schedule(60000);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.get(0).type);
        // The delay counts from elapsed realtime. Robolectric's clock does not move during the
        // test, so the trigger time matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 60000, scheduled.get(0).triggerAtTime);
        assertTrue(listed().has(id));

        fire(scheduled.get(0));
        // The notification is posted under the numeric value of the id string.
        Notification n = shown.getNotification(Integer.parseInt(id));
        assertEquals("Evvazo+", shadowOf(n).getContentTitle().toString());
        assertEquals("Goal!", shadowOf(n).getContentText().toString());
        assertEquals("Goal!", n.tickerText.toString());
        assertEquals(R.drawable.notification_icon, n.icon);
        // Auto-cancel makes a tap dismiss the notification.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ThirdPartyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("camp1", open.getStringExtra(CAMPAIGN));
        assertEquals("meta1", open.getStringExtra(METADATA));
        // Once fired, the id is removed from the stored list.
        assertFalse(listed().has(id));
    }

    @Test
    public void idsStillScheduledAreNotTakenAgainAndCorruptDataIsReset() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("OL_PREFERENCES_KEY", 0);
        // Unparseable stored JSON must be replaced, not make scheduling fail.
        prefs.edit().putString("OL_SCHEDULED_LOCAL_NOTIFICATIONS", "{corrupt").commit();
        String first = schedule(60000);
        // As after a burst of schedules in one millisecond: ids from now on are already taken.
        JSONObject taken = listed();
        // This fills the 1000 ids counted from the current millisecond, so the next schedule has
        // to pick one outside them.
        for (int id = (int) new Date().getTime(), last = id + 1000; id < last; id++) {
            taken.put(Integer.toString(id), new JSONObject());
        }
        prefs.edit().putString("OL_SCHEDULED_LOCAL_NOTIFICATIONS", taken.toString()).commit();
        String second = schedule(60000);
        // 1002 is the first id, the 1000 fillers and the second id. The corrupt text was dropped,
        // not kept.
        assertEquals(1002, listed().length());
        assertNotEquals(first, second);
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void rescheduleKeepsIdAndExtrasWithNewDelay() throws Exception {
        String id = schedule(60000);
        // The intent passed in has no extras; the library must restore them from the stored entry
        // for this id.
        lib().rescheduleLocalNotification(id, new Intent(context, LocalNotificationBroadcastReceiver.class), 120000);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The new delay replaces the old alarm rather than adding one.
        assertEquals(1, scheduled.size());
        assertEquals(SystemClock.elapsedRealtime() + 120000, scheduled.get(0).triggerAtTime);
        Intent sent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(id, sent.getStringExtra(NOTIFICATION_ID));
        assertEquals("Goal!", sent.getStringExtra(PUSH_TEXT));
        assertEquals("camp1", sent.getStringExtra(CAMPAIGN));
        assertEquals("meta1", sent.getStringExtra(METADATA));
        assertEquals(R.drawable.notification_icon, sent.getIntExtra(SMALL_ICON_ID, 0));
        assertTrue(listed().has(id));
    }

    @Test
    public void cancelRemovesOnlyThatAlarmAndId() throws Exception {
        String first = schedule(60000);
        String second = schedule(60000);
        lib().cancelScheduledLocalNotification(first);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(second, shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra(NOTIFICATION_ID));
        assertFalse(listed().has(first));
        assertTrue(listed().has(second));
    }

    @Test
    public void cancelAllAndClearAllCancelEveryAlarm() throws Exception {
        schedule(1000);
        // This first notification is already shown, so cancelling alarms must leave it on screen
        // (shown stays 1).
        fire(alarms.getScheduledAlarms().get(0));
        schedule(60000);
        schedule(90000);
        lib().cancelAllScheduledLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, listed().length());
        assertEquals(1, shown.size());

        schedule(60000);
        // Unlike cancelAll, this also removes notifications already shown.
        lib().clearAllPendingNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, listed().length());
        assertEquals(0, shown.size());
    }
}
