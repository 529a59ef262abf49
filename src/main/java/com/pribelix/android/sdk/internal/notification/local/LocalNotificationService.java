package com.pribelix.android.sdk.internal.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService {
    private Settings settings;

    public LocalNotificationService(Settings settings) {
        this.settings = settings;
    }

    /**
     * Method is responsible for scheduling a local notification and returns the scheduled local notification id.
     *
     * @param notification                Local push notification message.
     * @param campaign                    Local push notification campaign.
     * @param delayInMilliseconds         Delay of local push notification until display.
     * @param smallIconId                 The res/drawable/ identifier for the small icon.
     * @param activityOnNotificationOpen  The activity that will be set when the user opens the notification.
     *
     * @return Scheduled local push notification id.
     */
    public String scheduleLocalNotification(String notification, String campaign, long delayInMilliseconds, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
        return scheduleLocalNotification(notification, campaign, delayInMilliseconds, null, activityOnNotificationOpen, smallIconId);
    }

    /**
     * Method is responsible for scheduling a local notification and returns the scheduled local notification id.
     *
     * @param notification                Local push notification message.
     * @param campaign                    Local push notification campaign.
     * @param delayInMilliseconds         Delay of local push notification until display.
     * @param smallIconId                 The res/drawable/ identifier for the small icon.
     * @param activityOnNotificationOpen  The activity that will open when the user opens the notification.
     * @param metadata                    Metadata attached to the notification.
     *
     * @return Scheduled local push notification id.
     */
    public String scheduleLocalNotification(String notification, String campaign, long delayInMilliseconds, String metadata, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
        Intent localNotificationIntent = new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);
        return scheduleLocalNotification(localNotificationIntent, notification,  campaign, delayInMilliseconds, metadata, activityOnNotificationOpen, smallIconId);
    }

    /**
     * Method is responsible for scheduling a local notification and returns the scheduled local notification id.
     *
     * @param localNotificationIntent     Intent that receives the notification extras.
     * @param notification                Local push notification message.
     * @param campaign                    Local push notification campaign.
     * @param delayInMilliseconds         Delay of local push notification until display.
     * @param smallIconId                 The res/drawable/ identifier for the small icon.
     * @param metadata                    Metadata attached to the notification.
     * @param activityOnNotificationOpen  The activity that will open when the user opens the notification.
     *
     * @return Scheduled local push notification id.
     */
    public String scheduleLocalNotification(Intent localNotificationIntent, String notification, String campaign, long delayInMilliseconds, String metadata, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
        // The cast keeps only the low 32 bits of the epoch milliseconds, so the id can be
        // negative; an id still scheduled (one made in the same millisecond) moves on to the next.
        // It is used both as the PendingIntent request code and, as a string, as the id returned to
        // the caller.
        int uniqueID = (int) new Date().getTime();
        JSONObject scheduled = settings.getScheduledLocalNotifications();
        while (scheduled.has(Integer.toString(uniqueID))) {
            uniqueID++;
        }
        String scheduledLocalNotificationId = Integer.toString(uniqueID);

        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.PUSH_TEXT, notification);
        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.CAMPAIGN, campaign);
        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_ID, scheduledLocalNotificationId);
        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.SMALL_ICON_ID, smallIconId);
        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.METADATA, metadata);
        // This throws if activityOnNotificationOpen is null. Only the class name is stored, so the
        // receiver must resolve it again by name.
        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.ACTIVITY_ON_NOTIFICATION_OPEN, activityOnNotificationOpen.getName());

        // The same int goes in as the request code, so cancelScheduledLocalNotification can
        // rebuild a matching PendingIntent from the string id alone.
        scheduleIntent(uniqueID, localNotificationIntent, delayInMilliseconds);

        return scheduledLocalNotificationId;
    }

    public void scheduleIntent(int uniqueID, Intent intent, long delayInMilliseconds) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and matching intent, rather than creating a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(settings.getContext(), uniqueID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts from boot, including deep sleep, so wall-clock changes do
        // not shift the trigger. For example, a delay of 60000 fires one minute after this call
        // and wakes the device.
        long delay = SystemClock.elapsedRealtime() + delayInMilliseconds;

        AlarmManager am = (AlarmManager)settings.getContext().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, pendingIntent);

        // The intent is recorded after scheduling, with its extras already set, so rescheduling
        // can copy those extras back later.
        settings.addScheduledLocalNotificationId(intent);
    }

    /**
     * Method restores a scheduled local notification, cancels its schedule and schedules it again.
     *
     * @param scheduledLocationNotificationId   Scheduled local push notification id.
     * @param localNotification                 New local push notification.
     * @param delay                             Notification delay until display after the method is called.
     */
    public void rescheduleLocalNotification(String scheduledLocationNotificationId, Intent localNotification, long delay) {
        // The order matters. The stored extras are copied first, because cancelling removes the
        // stored entry. Scheduling then stores the entry again from the filled intent.
        try {
            restoreLocalNotification(scheduledLocationNotificationId, localNotification);
            cancelScheduledLocalNotification(scheduledLocationNotificationId, localNotification);
            // This reuses the original id as the request code, so the reschedule keeps the same
            // notification id.
            scheduleIntent(Integer.parseInt(scheduledLocationNotificationId), localNotification, delay);

            Logger.v("Rescheduled notification id:" + scheduledLocationNotificationId + "to notify in " + delay + " milliseconds.");
        }
        catch (JSONException e) {
            // Only JSON errors are handled here. A non-numeric id still throws
            // NumberFormatException from parseInt.
            Logger.w("There was an error restoring the scheduled local notification for reschedule:" + e.toString());
        }
    }

    private void restoreLocalNotification(String scheduledLocationNotificationId, Intent localNotification) throws JSONException {
        JSONObject restoredScheduledLocalNotification = settings.getScheduledNotification(scheduledLocationNotificationId);
        Iterator<?> keys = restoredScheduledLocalNotification.keys();

        while(keys.hasNext()) {
            String key = (String) keys.next();
            Object value = restoredScheduledLocalNotification.get(key);

            // Strings and Integers keep their type. For example, SMALL_ICON_ID still reads back as
            // a number. Every other JSON value is turned into its string form.
            if (value instanceof String) {
                localNotification.putExtra(key, (String) value);
            }
            else if (value instanceof Integer) {
                localNotification.putExtra(key, (Integer) value);
            }
            else {
                localNotification.putExtra(key, value.toString());
            }
        }
    }

    /**
     * This builds a plain intent for the receiver. PendingIntent matching ignores extras, so it
     * matches the scheduled intent as long as the request code is the same.
     */
    public void cancelScheduledLocalNotification(String localNotificationId) {
        Intent localNotificationIntent = new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);

        cancelScheduledLocalNotification(localNotificationId, localNotificationIntent);
    }

    /**
     * Method is responsible for cancelling a scheduled local notification when notification id is provided.
     *
     * @param localNotificationId       Scheduled local notification id.
     * @param updateServiceIntent       Local push notification intent.
     */
    public void cancelScheduledLocalNotification(String localNotificationId, Intent updateServiceIntent) {
        AlarmManager alarmManager = (AlarmManager)settings.getContext().getSystemService(Context.ALARM_SERVICE);

        // Retrieve the broadcast PendingIntent matching the scheduled one
        int requestCode = Integer.parseInt(localNotificationId);
        // The intent must match the scheduled one in component, action and data, and the request
        // code must be the same, or a different PendingIntent is returned and the alarm stays set.
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(settings.getContext(), requestCode, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            alarmManager.cancel(pendingUpdateIntent);
        }
        catch (Exception e) {
            Logger.d("Local notification was not canceled. " + e.toString());
        }

        // The stored entry is removed even when the cancel call threw, so the stored list and the
        // alarms can drift apart.
        settings.removeScheduledLocalNotification(localNotificationId);
    }

    /**
     * Method cancels all scheduled local notifications and removes already displayed notifications.
     */
    public void clearAllPendingNotifications() {
        Intent localNotificationIntent = new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);
        cancelAllScheduledLocalNotifications(localNotificationIntent);
    }

    public void cancelAllScheduledLocalNotifications(Intent localNotification) {
        clearAllScheduledLocalNotifications(localNotification);
        // NotificationManager.cancelAll removes every notification this app currently shows, not
        // only the local ones.
        cancelAlreadyDisplayedNotifications();
    }

    public void cancelAllScheduledLocalNotifications() {
        // Unlike the overload that takes an intent, this only cancels the schedules and leaves any
        // notifications already shown in place.
        clearAllScheduledLocalNotifications(getDefaultLocalNotificationIntent());
    }

    void cancelAlreadyDisplayedNotifications() {
        NotificationManager nMgr = ((NotificationManager)settings.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
        nMgr.cancelAll();
    }

    /**
     * Method clears all the scheduled local notifications.
     *
     * @param localNotification Local push notification intent.
     */
    public void clearAllScheduledLocalNotifications(Intent localNotification) {
        JSONObject localNotifications = settings.getScheduledLocalNotifications();
        Iterator<?> keys = localNotifications.keys();

        while(keys.hasNext()) {
            String localNotificationId = (String) keys.next();
            // Each cancel also removes that id from settings. The final clear below covers
            // anything left over.
            cancelScheduledLocalNotification(localNotificationId, localNotification);
        }

        settings.clearAllScheduledLocalNotifications();
    }

    private Intent getDefaultLocalNotificationIntent() {
        return new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);
    }
}
