package com.evvazo.android.betdaqplus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class GcmIntentService extends IntentService {
    public static final String LogTag = "EVVAZO+";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(LogTag, "Received intent: " + intent.toString());

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Calling isEmpty unparcels the Bundle, so later toString calls show real contents.
        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
             if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());

            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String msg = extras.toString();
                Log.i(LogTag, "Received: " + msg);
                // Messages whose extras mention "urbanairship" are logged but not shown as
                // notifications.
                if (!msg.contains("urbanairship")) {
                    displayNotification(intent);
                }
            }
        }
        // Must run on every path so the wake lock taken by the receiver is released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {
        Log.i(LogTag, msg);
    }

    private void displayNotification(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras == null) return;
        Set<String> keys = extras.keySet();
        if (keys == null || keys.isEmpty()) return;

        Context mContext = getApplicationContext();
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai;
        String title = null;
        try {
            ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Uses the app label as the title, or "(unknown)" if the package info cannot be found.
        title = (String)(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

        String ticker = null;
        String text = null;
        // Keys skipped when looking for the message text; they carry transport data, not text.
        List<String> skipList = Arrays.asList("android.support.content.wakelockid", "collapse_key", "from", "p");

        for (String k : keys) {
            if (k != null && extras.get(k) != null && !skipList.contains(k)) {
                Log.d(LogTag, String.format("onMessage: %s=%s, class name=%s", k, extras.get(k).toString(), extras.get(k).getClass().getCanonicalName()));
                // Any key ending in payload, ALERT_KEY or ALERT supplies the text; if several
                // match, the last non-empty one in iteration order wins.
                if (k.endsWith("payload") || k.endsWith("ALERT_KEY") || k.endsWith("ALERT") )
                {
                    if (extras.getString(k).length() > 0) {
                        text = extras.getString(k);
                        ticker = text;
                    }
                }
            }
        }
        // No matching non-empty key means no notification.
        if (ticker != null) {
            // Get the notification manager instance
            // A pending intent creator
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = null;
            long when = System.currentTimeMillis();
            notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.putExtras(intent.getExtras());

            // Milliseconds cast to int, used as both request code and notification id so each
            // notification and its PendingIntent stay separate.
            int uniqueid = (int) new Date().getTime();
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mContext, uniqueid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(mContext.getApplicationContext());
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            mBuilder.setSmallIcon(getSmallNotificationIconId());
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setTicker(ticker);
            mBuilder.setContentText(text);
            mBuilder.setContentTitle(title);
            mBuilder.setWhen(when);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);

            mNotificationManager.notify(uniqueid, mBuilder.build());
        }
    }

    private int getSmallNotificationIconId() {
        // API 21 and above use a separate notification icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.notification_icon;
        }
        return R.drawable.icon;
    }
}
