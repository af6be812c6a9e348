package com.torrotix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Android 8.0 에서 전체삭제용 Intent 를 받는 class
 * Notification 에서 전체삭제를 클릭시 Intent 를 발생시키며, 전달받아 notification list 를 초기화시킴
 */
public class NotificationClearBroadcastReceiver extends BroadcastReceiver {

    /**
     * Runs on every delete intent and empties the whole list, whichever notification was
     * dismissed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        com.torrotix.notification.MyNotificationManager.notifications.clear();
    }
}
