/*
 * Checks the edge rules beneath the push jobs, using PushJobsTest's helpers and the same setup. An
 * image that cannot be fetched falls back to the text style, and non-web links open their own
 * screens. A kid that is not a number posts nothing. The device id in links decrypts back to the
 * Android id. A foreground tap returns to the screen on top. One test posts through
 * FunNotification directly, with no push.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.widget.FunNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

/** The rules the push jobs rest on: which notification a push gives, and the link and screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PushJobsTest.setRunning(app, false);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@Test
	public void anImageThatCannotBeFetchedGivesTheTextForm() throws Exception {
		// Nothing is expected to answer on port 1, so the image fetch fails and the notification
		// uses BigTextStyle instead.
		PushJobsTest.hand(app, PushJobsTest.push("kid", "5", "msg", "Text", "imgurl", "http://localhost:1/none.png"));

		assertEquals(Notification.BigTextStyle.class.getName(), shadowOf(notifications).getNotification(5).extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void aLinkThatIsNoWebPageOpensItsOwnScreen() throws Exception {
		// A tel: link makes the tap start ACTION_DIAL on that URI, while an empty link opens
		// CKMain.
		new FunNotification(app).FunNotificationAction(5, "T", "Call us", "tel:021234567", null);
		new FunNotification(app).FunNotificationAction(6, "T", "News", "", null);

		Intent dial = PushJobsTest.tap(app, shadowOf(notifications).getNotification(5));
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021234567", dial.getDataString());
		assertEquals(CKMain.class.getName(), PushJobsTest.tap(app, shadowOf(notifications).getNotification(6)).getComponent().getClassName());
	}

	@Test
	public void aKidThatIsNoNumberShowsNothing() throws Exception {
		// x does not parse as a number, so nothing is posted.
		PushJobsTest.hand(app, PushJobsTest.push("kid", "x", "msg", "Text"));

		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void theLinkCarriesTheDeviceIdEncrypted() throws Exception {
		String enc = Common.getEncIMEI(app);

		assertTrue(enc, enc.startsWith("enc=") && enc.endsWith("&no=0"));
		// Dropping the 4-character enc= and the 5-character &no=0 leaves the cipher text; decoding
		// it with 0, as in no=0, gives back the Android id set in setup.
		assertEquals("9774d56d682e549c", SecureNetworkUtil.getDecString(0, enc.substring(4, enc.length() - 5)));
	}

	@Test
	public void whileAScreenOfTheAppIsInFrontTheAppNotificationReturnsToIt() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, CKMain.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		PushJobsTest.setRunning(app, true);
		// With CKMain on top of the running task, the tap must reorder it to the front, and the
		// value of the " action 1" extra, open, must reach App.getQueryParams().
		PushJobsTest.hand(app, PushJobsTest.push("kid", "5", "msg", "Text", " action 1", "open"));

		Intent opened = PushJobsTest.tap(app, shadowOf(notifications).getNotification(1));
		assertEquals(CKMain.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertEquals("open", App.getQueryParams().action);
	}
}
