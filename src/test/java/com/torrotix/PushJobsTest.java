/*
 * Delivers push payloads as the platform does. The app's manifest service for the messaging or
 * instance-id action is resolved and started with the intent. Posted notifications are then read
 * from the shadow NotificationManager and tapped to see which screen starts. Before each test,
 * AsyncTasks are set to run inline and the process is marked as background, so a push's work is
 * done when hand returns and its notification carries the push's kid as its id. Foreground tests
 * expect the app notification under id 1. PushRulesTest reuses the static helpers.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.torrotix.firebase.MyFirebaseInstanceIDService;
import com.torrotix.notification.MyNotificationManager;
import com.torrotix.webview.ADView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

/** The push jobs, each handed in as Android's push service hands it: an intent to the app's service for its action. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void runTasksAtOnce() {
		// AsyncTasks run on the calling thread, so image fetches and other background work finish
		// inside hand.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setRunning(app, false);
		// A fixed Android id gives the same encrypted device id in every link that is checked.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/** Starts the app's service that the manifest names for the intent's action. */
	@SuppressWarnings("unchecked")
	static void hand(Application app, Intent intent) throws Exception {
		// setPackage limits the lookup to this app's manifest; if no service matches, info is null
		// and the next line throws, failing the test.
		ResolveInfo info = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0);
		Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		// The service is created and the intent is delivered with start id 1; idling the main
		// looper then runs any posted work.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A push with the data map's keys and values in turn. */
	static Intent push(String... data) {
		// Arguments alternate key and value: push("kid","7","msg","Hello") puts kid=7 and
		// msg=Hello. An odd count throws at the last key.
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		return intent;
	}

	/** Puts the app's process in the foreground or not. */
	static void setRunning(Application app, boolean running) {
		// There is one process entry for this pid; foreground importance marks the app as running,
		// and service importance marks it as not.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = running ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** Taps the notification and returns the screen it starts. */
	static Intent tap(Application app, Notification notification) throws Exception {
		// getNextStartedActivity consumes what it returns, so each tap reads only the activity
		// that tap started.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void pushWithMessageShowsItsTextAndOpensItsLink() throws Exception {
		// In the background, the notification's id is the kid, 7.
		hand(app, push("kid", "7", "msg", "Hello", "code", "3", "path", "ev"));

		Notification shown = shadowOf(notifications).getNotification(7);
		assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opened = tap(app, shown);
		assertEquals(ADView.class.getName(), opened.getComponent().getClassName());
		// The link is the rpad_httpdomain value, then /path/?, the encrypted id and mission=code;
		// path ev and code 3 give <domain>/ev/?enc=…&no=0&mission=3.
		assertEquals(app.getString(R.string.rpad_httpdomain) + "/ev/?" + Common.getEncIMEI(app) + "&mission=3", opened.getStringExtra("QUERY"));
		assertEquals(7L, opened.getLongExtra("KID", 0));
	}

	@Test
	public void eachNotificationKeepsItsOwnLinkAndShare() throws Exception {
		hand(app, push("kid", "7", "msg", "Hello", "code", "3", "path", "ev"));
		// A second push must not overwrite the first one's PendingIntents: tapping 7 still opens
		// ev with mission 3 and KID 7.
		hand(app, push("kid", "8", "msg", "Other", "code", "4", "path", "ad"));

		Notification first = shadowOf(notifications).getNotification(7);
		Intent opened = tap(app, first);
		assertTrue(opened.getStringExtra("QUERY").endsWith("/ev/?" + Common.getEncIMEI(app) + "&mission=3"));
		assertEquals(7L, opened.getLongExtra("KID", 0));
		first.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The first action starts an activity whose wrapped EXTRA_INTENT shares text beginning
		// with the message and a newline.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello\n"));
	}

	@Test
	public void pushWithImageShowsTheBigPicture() throws Exception {
		StandInServer.start();
		// The image URL points at the server StandInServer starts, so the fetch succeeds and
		// BigPictureStyle is used.
		hand(app, push("kid", "9", "msg", "Look", "code", "4", "path", "ev", "imgurl", app.getString(R.string.image_url) + "/curation/basics.png"));

		Notification shown = shadowOf(notifications).getNotification(9);
		assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Look", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void whileRunningTheAppNotificationOpensCKMain() throws Exception {
		setRunning(app, true);
		hand(app, push("kid", "7", "msg", "Hello", "code", "3", "path", "ev"));

		// While the app is in the foreground, the push shows as the app notification with id 1,
		// titled app_name, and tapping it opens CKMain.
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(CKMain.class.getName(), tap(app, shown).getComponent().getClassName());
	}

	@Test
	public void stopNotificationSuppressesTheAppNotificationOnly() throws Exception {
		setRunning(app, true);
		// With SETUP_STOP_NOTIFICATION saved as 1, there is no id-1 notification, but notification
		// 7 is still posted.
		Common.saveSharedPreferences(Constant.SETUP_STOP_NOTIFICATION, true, "1", app);
		hand(app, push("kid", "7", "msg", "Hello", "code", "3", "path", "ev"));

		assertNull(shadowOf(notifications).getNotification(1));
		assertEquals("Hello", shadowOf(notifications).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void clearReceiversClearTheNotificationList() throws Exception {
		int target = app.getApplicationInfo().targetSdkVersion;
		// The app's target SDK is set to 26 for the channel assertion and put back on the last
		// line.
		app.getApplicationInfo().targetSdkVersion = 26;
		// The static list is shared across tests, so it starts empty here.
		MyNotificationManager.notifications.clear();
		setRunning(app, true);
		Bundle payload = new Bundle();
		payload.putString("body", "Hi");
		// The body of the notification bundle, Hi, is what enters the list, and the notification
		// goes on the MESSAGE channel.
		hand(app, push("kid", "7", "msg", "Hello").putExtra("notification", payload));
		assertEquals(Collections.singletonList("Hi"), MyNotificationManager.notifications);
		assertEquals(MyNotificationManager.Channel.MESSAGE, shadowOf(notifications).getNotification(1).getChannelId());

		// Sending the deleteIntent, as a dismissal would, must empty the list.
		shadowOf(notifications).getNotification(1).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MyNotificationManager.notifications.isEmpty());

		MyNotificationManager.notifications.add("Hi");
		// An explicit broadcast to NotificationClearBroadcastReceiver must also empty a refilled
		// list.
		app.sendBroadcast(new Intent(app, com.torrotix.firebase.NotificationClearBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MyNotificationManager.notifications.isEmpty());
		app.getApplicationInfo().targetSdkVersion = target;
	}

	@Test
	public void tokenRefreshIsRegistered() throws Exception {
		// The token extra is saved under PROPERTY_REG_ID, with the app version 1.0 saved beside
		// it.
		hand(app, new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).putExtra("token", "token-1"));

		assertEquals("token-1", Common.getSharedPreferencesString(MyFirebaseInstanceIDService.PROPERTY_REG_ID, app));
		assertEquals("1.0", Common.getSharedPreferencesString("appVersion", app));
	}

	@Test
	public void pushWithoutMessageShowsNothing() throws Exception {
		// Without msg, no notification of any id is posted.
		hand(app, push("kid", "8", "code", "3", "path", "ev"));

		assertEquals(0, shadowOf(notifications).size());
	}
}
