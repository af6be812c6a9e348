/*
 * Empties the static MyNotificationManager.notifications collection whenever this receiver gets a
 * broadcast, whatever the intent carries.
 */
package com.torrotix.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrotix.notification.MyNotificationManager;

public class NotificationClearBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        MyNotificationManager.notifications.clear();
    }
}
