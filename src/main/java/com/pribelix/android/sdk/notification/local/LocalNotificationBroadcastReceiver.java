package com.pribelix.android.sdk.notification.local;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pribelix.android.sdk.internal.settings.Settings;

/**
 * Receives the alarm set by LocalNotificationService and shows the scheduled local notification.
 */
public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * These are the extra keys under which the alarm intent carries the notification's data.
     */
    public static final String PUSH_TEXT = "PUSH_TEXT";
    public static final String CAMPAIGN = "CAMPAIGN";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static final String METADATA = "METADATA";
    public static final String ACTIVITY_ON_NOTIFICATION_OPEN = "ACTIVITY_ON_NOTIFICATION_OPEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = Settings.getInstance(context);
        String localNotificationId = intent.getStringExtra(NOTIFICATION_ID);
        // The id string holds the int that was the alarm's request code; it is also the
        // notification id and the content intent's request code.
        int uniqueID = Integer.parseInt(localNotificationId);
        String text = intent.getStringExtra(PUSH_TEXT);

        // Only the activity's class name was stored, so it is resolved again by name.
        Intent notificationIntent = new Intent().setClassName(context, intent.getStringExtra(ACTIVITY_ON_NOTIFICATION_OPEN));
        // The opened activity gets every received extra, campaign and metadata among them.
        notificationIntent.putExtras(intent.getExtras());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so a reused id opens with these extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
        mBuilder.setSmallIcon(intent.getIntExtra(SMALL_ICON_ID, 0));
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(text);
        mBuilder.setContentText(text);
        // The title is always the app name; only the text varies.
        mBuilder.setContentTitle(settings.getAppName());
        mBuilder.setWhen(System.currentTimeMillis());
        // Tapping the notification also removes it.
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification already shown under the same id is replaced.
        mNotificationManager.notify(uniqueID, mBuilder.build());

        // A shown notification is no longer scheduled.
        settings.removeScheduledLocalNotification(localNotificationId);
    }
}
