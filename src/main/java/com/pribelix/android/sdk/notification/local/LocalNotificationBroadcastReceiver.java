package com.pribelix.android.sdk.notification.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written (issue 6)
public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
    public static final String PUSH_TEXT = "PUSH_TEXT";
    public static final String CAMPAIGN = "CAMPAIGN";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static final String METADATA = "METADATA";
    public static final String ACTIVITY_ON_NOTIFICATION_OPEN = "ACTIVITY_ON_NOTIFICATION_OPEN";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
