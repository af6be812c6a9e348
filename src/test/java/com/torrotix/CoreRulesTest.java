/*
 * Checks the rules the start-up jobs rest on directly: which keyboard-type row is highlighted,
 * when InstallGuide may move to its next step, when InstallGuidePopup closes, what a later start
 * rechecks, and two network helpers. Launching, enabling and choosing the keyboard and pumping the
 * main looper all go through CoreHost, and the highlight check reuses CoreJobsTest.highlighted.
 * JSONParser is checked on an object reply, a list reply and two unreadable ones, and
 * CommonHttpConnection on a request that cannot connect.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.torrotix.guide.InstallGuide;
import com.torrotix.guide.InstallGuidePopup;
import com.torrotix.network.CommonHttpConnection;
import com.torrotix.setting.Settings;
import com.torrotix.widget.JSONParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The rules the jobs of issue 2 rest on: the highlighted choice, the guide's step order. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Preference keys are the text of string resources, so tests write settings under the same
	 * keys the app reads.
	 */
	String key(int id) {
		return app.getString(id);
	}

	/**
	 * Null when the view is not in the guide's layout, which is how a test shows a step was never
	 * reached.
	 */
	String title(InstallGuide guide, int id) {
		TextView tv = (TextView) guide.findViewById(id);
		return tv == null ? null : tv.getText().toString();
	}

	@Test
	public void aStoredKeyboardTypeOutOfRangeHighlightsNoRow() throws Exception {
		Common.saveSharedPreferences("InstallGuide", true, "1", app);
		CoreHost.enableKeyboard();
		CoreHost.chooseKeyboard();
		CKMain main = CoreHost.launch().get();
		// Stored after launch but before menu03 opens, so the page reads 7 when it draws its rows,
		// and no row answers to 7.
		new Settings(app).setConfigureData(key(R.string.key_sw_keyboard), 7); // out of range: none
		main.findViewById(R.id.menu03).performClick();
		for (int id : new int[] { R.id.step31_type0, R.id.step31_type1, R.id.step31_type2, R.id.step31_type4, R.id.step31_type5 }) {
			assertFalse(CoreJobsTest.highlighted(main, id));
		}
	}

	@Test
	public void theGuideGoesOnOnlyAfterTheLicenceAndTheKeyboard() throws Exception {
		CoreHost.launch();
		InstallGuide guide = CoreHost.startNext(InstallGuide.class);
		((android.widget.CheckBox) guide.findViewById(R.id.step10_next)).setChecked(true);
		// Ticking next without the licence leaves the guide on its welcome step.
		CoreHost.idle();
		assertTrue(title(guide, R.id.guide_step10_tit).startsWith("Welcome")); // no licence, no step 11

		((android.widget.CheckBox) guide.findViewById(R.id.step10_lic)).setChecked(true);
		((android.widget.CheckBox) guide.findViewById(R.id.step10_next)).setChecked(true);
		// With both boxes ticked the guide moves to step 11.
		CoreHost.idle();
		guide.findViewById(R.id.step11_next).performClick();
		CoreHost.idle();
		// Answering the dialog starts the wait for the keyboard; two seconds pass and the title
		// still reads Enable because the keyboard is not yet enabled.
		CoreHost.clickDialogButton(0);
		CoreHost.waitSecond();
		CoreHost.waitSecond();
		assertTrue(title(guide, R.id.guide_step11_tit).startsWith("Enable")); // waits for the keyboard
		// Enabling the keyboard lets the next check pass, and a toast tells the user to press
		// back.
		CoreHost.enableKeyboard();
		CoreHost.waitSecond();
		TextView toast = (TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText);
		assertTrue(toast.getText().toString().endsWith("is enabled. Press back to return to the guide."));
		guide.findViewById(R.id.step21_next).performClick();
		CoreHost.waitSecond();
		CoreHost.waitSecond();
		assertTrue(title(guide, R.id.guide_step21_tit).startsWith("Choose")); // waits to be the default
		// Step 21 waits until the keyboard is the default; choosing it moves the guide to step 31
		// within a second.
		CoreHost.chooseKeyboard();
		CoreHost.waitSecond();
		assertTrue(title(guide, R.id.guide_step31_tit).endsWith("keyboard type"));
	}

	@Test
	public void aGuideLeftStopsWaitingForTheKeyboard() throws Exception {
		CoreHost.launch();
		// Built as a controller so the test can pause, stop and destroy the guide while it waits.
		org.robolectric.android.controller.ActivityController<InstallGuide> guide = Robolectric.buildActivity(InstallGuide.class).setup();
		((android.widget.CheckBox) guide.get().findViewById(R.id.step10_lic)).setChecked(true);
		((android.widget.CheckBox) guide.get().findViewById(R.id.step10_next)).setChecked(true);
		CoreHost.idle();
		guide.get().findViewById(R.id.step11_next).performClick();
		CoreHost.idle();
		CoreHost.clickDialogButton(0); // waits for the keyboard
		// The guide is finished and destroyed mid-wait; enabling the keyboard afterwards must not
		// move it on, so the step-21 title is never found.
		guide.get().finish();
		guide.pause().stop().destroy();
		CoreHost.enableKeyboard();
		CoreHost.waitSecond();
		assertNull(title(guide.get(), R.id.guide_step21_tit));
	}

	@Test
	public void theGuidePopupClosesOnceTheSettingsAreLeft() throws Exception {
		android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// While the only listed process is the system settings package, the popup stays open.
		shadowOf(am).setProcesses(java.util.Collections.singletonList(new android.app.ActivityManager.RunningAppProcessInfo("com.android.settings", 2, null)));
		InstallGuidePopup popup = Robolectric.buildActivity(InstallGuidePopup.class).setup().get();
		CoreHost.waitSecond();
		assertFalse(popup.isFinishing());
		// Once only the app's own process is listed, the popup finishes within the next second.
		shadowOf(am).setProcesses(java.util.Collections.singletonList(new android.app.ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null)));
		CoreHost.waitSecond();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void aLaterStartReChecksTheKeyboardAndKeepsTheSettings() throws Exception {
		// Guide done and keyboard enabled but not chosen, with skin 13 stored in place of the 9
		// the guide saves on a first start.
		Common.saveSharedPreferences("InstallGuide", true, "1", app);
		CoreHost.enableKeyboard();
		new Settings(app).setConfigureData(key(R.string.key_keyskin), 13);
		CoreHost.launch();
		Intent recheck = CoreHost.nextIntent(InstallGuide.class);
		// The launcher starts the guide again with setup21, the choose-keyboard step.
		assertTrue(recheck.getBooleanExtra("setup21", false));

		InstallGuide guide = Robolectric.buildActivity(InstallGuide.class, recheck).setup().get();
		guide.findViewById(R.id.step21_next).performClick();
		CoreHost.chooseKeyboard();
		CoreHost.waitSecond();
		// Choosing the keyboard ends the recheck, and the stored skin 13 is left as it was.
		assertTrue(guide.isFinishing());
		assertEquals(13, new Settings(app).getKeySkin(null));
	}

	@Test
	public void theServersRepliesAreReadAsObjectOrList() throws Exception {
		JSONParser parser = new JSONParser(app, false);
		String[] keys = { "ret", "mesg" };
		// The arguments are the root key, the reply, the index into a list and the fields to read;
		// an object under Result is read at index 0.
		HashMap<String, String> one = parser.getJSONResult("Result", "{\"Result\":{\"ret\":\"FALSE\",\"mesg\":\"no\"}}", 0, keys);
		assertEquals("FALSE", one.get("ret"));
		// Index 1 of the list is the second element, whose mesg is "b"; numeric values are read in
		// as well.
		assertEquals("b", parser.getJSONResult("List", "{\"List\":[{\"ret\":1,\"mesg\":\"a\"},{\"ret\":2,\"mesg\":\"b\"}]}", 1, keys).get("mesg"));
		// A missing root key and text that is not JSON both give null instead of throwing.
		assertNull(parser.getJSONResult("Result", "{\"List\":[]}", 0, keys));
		assertNull(parser.getJSONResult("Result", "not json", 0, keys));
	}

	@Test
	public void aRequestThatFailsHandsOnItsException() throws Exception {
		// The handler is an anonymous class, so the message is passed out through a one-element
		// array.
		final Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// The looper recycles a message once it has been handled, so a copy is kept.
				got[0] = Message.obtain(msg);
			}
		};
		// The request is expected to fail to connect, and the failure arrives on the main looper.
		new CommonHttpConnection(app, handler, false).get("http://localhost:1/nothing");
		// The request runs off the main thread, so the looper is idled up to 100 times until the
		// handler has a message.
		for (int i = 0; i < 100 && got[0] == null; i++) {
			CoreHost.idle();
		}
		assertEquals(CommonHttpConnection.FAILED, got[0].what);
		assertTrue(got[0].obj instanceof Exception);
	}
}
