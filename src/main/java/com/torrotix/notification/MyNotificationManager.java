/*
 * Sets up the app's grouped notification channels and posts notifications, with one builder path
 * that targets a channel on Android 8.0 and later and one without channels for older releases.
 * createChannel has to run before the channel-based sendNotification overloads are used, because
 * Android 8.0+ does not display a notification posted to a channel id that was never created. Both
 * posting paths share getPendingIntent, which opens the supplied Intent or falls back to CKMain,
 * and getSmallIcon. The channel path also appends each body to the shared static notifications
 * list, which NotificationClearBroadcastReceiver empties when a posted notification is dismissed.
 * isNotificationEnabled separately asks AppOpsManager, through reflection, whether the app may
 * post at all.
 */
package com.torrotix.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import com.torrotix.CKMain;
import com.torrotix.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Static helpers that set up the app's notification channels and post notifications: a
 * channel-based path for Android 8.0 and later, and one without channels for older devices.
 */
public class MyNotificationManager {

    private static String TAG = "MyNotificationManager";
    /**
     * Bodies posted through the channel path, in posting order, with duplicates kept. The receiver
     * clears the whole list on any single dismissal, so entries do not map one-to-one to
     * notifications on screen.
     */
    public static ArrayList<String> notifications = new ArrayList<String>();

    /**
     * Holds this literal only until createChannel replaces it with the localized group name.
     */
    public static String GROUP_ID = "NOTIFICATION GROUP";

    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        // The group's id and its visible name are the same localized string, so the id follows the
        // current resource value.
        GROUP_ID = context.getResources().getString(R.string.app_noti_group_name);
        NotificationChannelGroup group = new NotificationChannelGroup(GROUP_ID, GROUP_ID);
        MyNotificationManager.getManager(context).createNotificationChannelGroup(group);
        // Messages use default importance and private lockscreen visibility, so their content is
        // hidden on a secure lockscreen.
        NotificationChannel channel = new NotificationChannel(com.torrotix.notification.MyNotificationManager.Channel.MESSAGE, context.getString(R.string.notification_channel_message_title), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_message_description));
        channel.setGroup(GROUP_ID);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        MyNotificationManager.getManager(context).createNotificationChannel(channel);
        // Recreating an existing channel id only updates limited properties such as name and
        // description, so changes here to light color or importance do not reach installs that
        // already have the channel.
        channel = new NotificationChannel(com.torrotix.notification.MyNotificationManager.Channel.COMMENT, context.getString(R.string.notification_channel_comment_title), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_comment_description));
        channel.setGroup(GROUP_ID);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        MyNotificationManager.getManager(context).createNotificationChannel(channel);
        // Notices get high importance, which allows heads-up display, and show in full on the
        // lockscreen.
        channel = new NotificationChannel(com.torrotix.notification.MyNotificationManager.Channel.NOTICE, context.getString(R.string.notification_channel_notice_title), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.notification_channel_notice_description));
        channel.setGroup(GROUP_ID);
        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        MyNotificationManager.getManager(context).createNotificationChannel(channel);
        // IMPORTANCE_NONE means notifications on this channel are not shown, and badges are turned
        // off as well.
        channel = new NotificationChannel(Channel.SERVICE, context.getString(R.string.notification_channel_service_title), NotificationManager.IMPORTANCE_NONE);
        channel.setDescription(context.getString(R.string.notification_channel_service_description));
        channel.setGroup(GROUP_ID);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        MyNotificationManager.getManager(context).createNotificationChannel(channel);
    }

    /**
     * Looks up the system service on every call; nothing is cached.
     */
    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Expects one of the Channel ids; notifications already posted on that channel are removed
     * with it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void deleteChannel(Context context, String channel) {
        MyNotificationManager.getManager(context).deleteNotificationChannel(channel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void sendNotification(Context context, int notiId, String channel, String title, String body) {
        // A null Intent makes a tap open CKMain.
        sendNotification(context, notiId, channel, title, body, null);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void sendNotification(Context context, int notiId, String channel, String title, String body, Intent intent) {

        // The delete intent broadcasts to NotificationClearBroadcastReceiver when the user
        // dismisses the notification, which empties notifications.
        Intent intentClearNoti = new Intent(context, NotificationClearBroadcastReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentClearNoti, 0);

        Notification.Builder mBuilder = new Notification.Builder(context, channel)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(getPendingIntent(context, intent))
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(pendingIntent);

        // BigTextStyle shows the full body when expanded, while setContentText shows the collapsed
        // single line; building through the style applies both.
        Notification noti = new Notification.BigTextStyle(mBuilder)
                .bigText(body)
                .build();

        // The body is recorded before posting, so the list grows with each call until a dismissal
        // clears it.
        notifications.add(body);
        // Posting again with the same notiId replaces the notification already shown under that
        // id.
        MyNotificationManager.getManager(context).notify(notiId, noti);
    }

    @SuppressLint("ServiceCast")
    public static void sendNotificationOlder(Context context,  int notiId, String title, String body) {
        // Passes no Intent, so a tap opens CKMain.
        sendNotificationOlder(context, notiId, "12", title, body, null, null);
    }

    @SuppressLint("ServiceCast")
    public static void sendNotificationOlder(Context context, int notiId, String title, String body, Intent intent) {
        sendNotificationOlder(context, notiId, "12", title, body, null, intent);
    }

    @SuppressLint("ServiceCast")
    public static void sendNotificationOlder(Context context,  int notiId,String channel, String title, String body, Bitmap bigPicture, Intent intent) {
        NotificationManager notificationManager =
                MyNotificationManager.getManager(context);
        // Built without a channel, so this path targets releases before Android 8.0, where
        // channels do not exist.
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setSmallIcon(getSmallIcon());
        notificationBuilder.setTicker(title);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        // Sound is set per notification here, whereas on the channel path it comes from the
        // channel's settings.
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        notificationBuilder.setContentIntent(getPendingIntent(context, intent));
        notificationBuilder.setAutoCancel(true);
        // Unlike sendNotification, this neither records the body nor sets a delete intent, so
        // notifications is untouched.
        notificationManager.notify(notiId, notificationBuilder.build());
    }

    /**
     * FLAG_ONE_SHOT lets the PendingIntent be sent only once, and request code 0 means any call
     * with an equivalent Intent gets the same PendingIntent back.
     */
    public static PendingIntent getPendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, 0,
                intent == null ? new Intent(context, CKMain.class) : intent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Returns true only when the post-notification op mode equals MODE_ALLOWED; any of the caught
     * reflection failures prints a stack trace and yields false.
     */
    public static boolean isNotificationEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        // Checks the post-notification app op through reflection
        Class<?> appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so the object passed to get is ignored and the op code is read
            // from the class.
            int value = (int)opPostNotificationValue.get(Integer.class);
            // checkOpNoThrow takes op, uid and package and returns a mode int instead of throwing
            // when access is denied.
            return ((int)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Looked up by name at runtime because these AppOpsManager members are not part of the public
     * API.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";


    /**
     * One icon serves both the channel and the pre-channel paths.
     */
    private static int getSmallIcon() {
        return R.drawable.icons;
    }

    /**
     * Source retention means the annotation is gone after compilation; its constants serve as
     * channel ids when creating channels and posting.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
        String MESSAGE = "message";
        String COMMENT = "comment";
        String NOTICE = "notice";
        String SERVICE = "service";
    }
}
