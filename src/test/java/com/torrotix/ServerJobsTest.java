/*
 * Exercises the screens that read the app's server, against the server StandInServer serves on
 * localhost:18080, with the Android id set to device-1 before each test. Replies arrive in the
 * background, so most tests poll with ServerRulesTest.await until a view, preference or dialog
 * shows the result. They read the custom toast and alert through toast() and dialog(), which
 * return an empty string when nothing is shown. One test restarts the server on its own data
 * directory and restores the default in finally; another stops the server to check each screen's
 * error.
 */
package com.torrotix;

import static com.torrotix.ServerRulesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.board.BoardNotice;
import com.torrotix.guide.AdditionalInfoActivity;
import com.torrotix.guide.InstallGuide;
import com.torrotix.guide.PolicyAgreeActivity;
import com.torrotix.guide.TutorialActivity;
import com.torrotix.network.RegisterStartup;
import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.widget.JSONParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The jobs of the screens that read the app's server, each against the stand-in started here. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		StandInServer.start();
	}

	/**
	 * Returns the CustomToastText of the latest toast, or an empty string when no toast has been
	 * shown.
	 */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.CustomToastText)).getText().toString();
	}

	/**
	 * Returns the custom_alert_message text of the latest dialog, or an empty string when there is
	 * no dialog or it lacks that view.
	 */
	static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : dialog.findViewById(R.id.custom_alert_message);
		return message == null ? "" : message.getText().toString();
	}

	@Test
	public void noticeBoardListsOpensCountsAndPages() throws Exception {
		// The first board is created and destroyed at once; its late reply is awaited so it is
		// handled before the second board opens.
		Activity left = Robolectric.buildActivity(BoardNotice.class, new Intent().putExtra("idx", "lockkey_notice")).create().start().resume().destroy().get();
		await(() -> ReflectionHelpers.getField(left, "mResponse") != null); // its page comes after the screen is gone
		Activity board = Robolectric.buildActivity(BoardNotice.class, new Intent().putExtra("idx", "lockkey_notice")).setup().get();
		ListView list = board.findViewById(R.id.notice_listview);
		// The first page holds 10 posts; populateItems builds the rows so getChildAt can reach
		// them.
		await(() -> list.getAdapter().getCount() == 10);
		shadowOf(list).populateItems();

		View row = list.getChildAt(0);
		TextView content = row.findViewById(R.id.notice_content);
		// The newest post carries the new badge until it is read.
		assertEquals(View.VISIBLE, row.findViewById(R.id.notice_subj_new_icon).getVisibility());
		assertEquals("A new version is out: update from the store.", content.getText().toString());
		int views = Integer.parseInt(((TextView) row.findViewById(R.id.notice_view)).getText().toString());
		// Clicking the row expands its content, saves 12 under Board_lockkey_notice, and must add
		// one view on the server, polled through serverViews.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals("12", Common.getSharedPreferencesString("Board_lockkey_notice", app));
		await(() -> serverViews() == views + 1);

		// a row once "new" and now showing a read post has no badge
		View recycled = list.getAdapter().getView(0, list.getChildAt(1), list);
		assertEquals(View.GONE, recycled.findViewById(R.id.notice_subj_new_icon).getVisibility());

		// The scroll listener is private in AbsListView, so it is read by reflection and driven by
		// hand.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) f.get(list);
		// A first visible position of 5 with 5 visible rows out of 10 reaches the bottom; going
		// idle then loads the next page, bringing the count to 12 with no toast.
		scroll.onScroll(list, 5, 5, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> list.getAdapter().getCount() == 12);
		assertEquals("", toast());
	}

	/** The view count of the newest post, as the board lists it. */
	private int serverViews() throws Exception {
		// The request goes through getURLwithParams with the same device id the screens use, and
		// view is read from the first entry of List.
		String url = SecureNetworkUtil.getURLwithParams(app, "http://localhost:18080/boardJSON.php", 0, "device-1", "idx=lockkey_notice");
		return new JSONObject(JSONParser.readText(url)).getJSONArray("List").getJSONObject(0).getInt("view");
	}

	@Test
	public void installGuideRegistersTheDeviceAndSavesItsKey() throws Exception {
		// Checking the licence box must open PolicyAgreeActivity.
		Activity guide = Robolectric.buildActivity(InstallGuide.class).setup().get();
		((CheckBox) guide.findViewById(R.id.step10_lic)).setChecked(true);
		assertEquals(PolicyAgreeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		((CheckBox) guide.findViewById(R.id.step10_next)).setChecked(true);
		// Checking next registers the device; the test waits until REGISTEME holds a 16-character
		// key.
		await(() -> Common.getSharedPreferencesString(RegisterStartup.REGISTEME, app).length() == 16);
		assertNotNull(guide.findViewById(R.id.step11_next));
	}

	@Test
	public void keyboardStartChecksTheSavedKeyAndTellsTheTrialDaysLeft() throws Exception {
		// a server of its own whose trial lasts 2 days, so the device registered here has under 3 days left
		File server = Files.createTempDirectory("trial").toFile();
		// A trialdays of 2 is written to the server's data file.
		Files.write(new File(server, "data.txt").toPath(), "config|trialdays|2\n".getBytes(StandardCharsets.UTF_8));
		// Both properties point at this directory and are set before the restart, so the new
		// server reads them.
		System.setProperty("torrotix.server.data", server.getPath());
		System.setProperty("torrotix.server.work", server.getPath());
		StandInServer.stop();
		StandInServer.start();
		try {
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each request is answered before the next line
			// RegisterStartup runs inline on this thread and saves the key the server issues.
			new RegisterStartup(app, new Handler()).run();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			String key = Common.getSharedPreferencesString(RegisterStartup.REGISTEME, app);
			assertEquals(16, key.length());

			// With a key the server did not issue, starting the keyboard shows no toast.
			Common.saveSharedPreferences(RegisterStartup.REGISTEME, true, "0000000000000000", app);
			Robolectric.setupService(SoftKeyboard.class);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(0, ShadowToast.shownToastCount());

			// With the issued key, starting the keyboard toasts use_free_message_day with 1 day
			// left.
			Common.saveSharedPreferences(RegisterStartup.REGISTEME, true, key, app);
			Robolectric.setupService(SoftKeyboard.class);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.use_free_message_day, 1), toast());
		} finally {
			// The properties are cleared and the server restarted on its usual data, so later
			// tests see the default server.
			System.clearProperty("torrotix.server.data");
			System.clearProperty("torrotix.server.work");
			StandInServer.stop();
			StandInServer.start();
		}
	}

	@Test
	public void policyScreenShowsTheTermsAndThePrivacyTexts() throws Exception {
		Activity policy = Robolectric.buildActivity(PolicyAgreeActivity.class).setup().get();
		TextView terms = policy.findViewById(R.id.more_agree_agree_text), privacy = policy.findViewById(R.id.more_agree_personal_text);
		// Both texts arrive from the server; the test waits until neither is empty.
		await(() -> terms.getText().length() > 0 && privacy.getText().length() > 0);
		assertTrue(terms.getText().toString().startsWith("1. The keyboard app and its server are offered as they are."));
		assertTrue(privacy.getText().toString().startsWith("1. The server stores your device's id"));
	}

	@Test
	public void tutorialShowsTheServersPagesWithDotsAndArrows() throws Exception {
		Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = tutorial.findViewById(R.id.pager);
		ImageView left = tutorial.findViewById(R.id.tutorial_left), right = tutorial.findViewById(R.id.tutorial_right);
		// The adapter is set only once the server's pages arrive.
		await(() -> pager.getAdapter() != null);
		// With 14 pages, the left arrow is hidden on the first page and the right arrow is shown.
		assertEquals(14, pager.getAdapter().getCount());
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		// The right arrow moves to page 1, where the dot image is tutorial_dot2 and the left arrow
		// appears.
		right.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.tutorial_dot2, shadowOf(((ImageView) tutorial.findViewById(R.id.tutorial_page_dot)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, left.getVisibility());
		// On the last page, 13, the right arrow finishes the screen.
		pager.setCurrentItem(13);
		right.performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void memberInfoMailsTheCodeChecksItAndJoins() throws Exception {
		Activity info = Robolectric.buildActivity(AdditionalInfoActivity.class).setup().get();
		// Saving before any e-mail is verified shows addinfo_email_desc.
		info.findViewById(R.id.myskey_myinfo_save_btn).performClick();
		assertEquals(app.getString(R.string.addinfo_email_desc), dialog());
		EditText email = info.findViewById(R.id.myskey_myinfo_email);
		email.setText("not-an-address");
		info.findViewById(R.id.myskey_myinfo_req_authcode_btn).performClick();
		// The server rejects a malformed address, and its message starts with 1 Invalid e-mail
		// address.
		await(() -> dialog().startsWith("1 Invalid e-mail address"));

		email.setText("member@example.com");
		info.findViewById(R.id.myskey_myinfo_req_authcode_btn).performClick();
		await(() -> dialog().equals(app.getString(R.string.join_get_smsnumber_text)));
		String mail = JSONParser.readText("http://localhost:18080/outbox.php");
		String body = mail.substring(mail.lastIndexOf("\"to\":\"member@example.com\""));
		// The four-digit code is pulled out of the <font size=5> element in the mail body.
		String code = body.replaceAll("(?s).*<font size=5>(\\d{4})</font>.*", "$1");

		EditText codeBox = info.findViewById(R.id.myskey_myinfo_authcode_val);
		// A wrong code is four digits other than the real one: 1111 when the real code is 0000,
		// otherwise 0000.
		codeBox.setText(code.equals("0000") ? "1111" : "0000");
		info.findViewById(R.id.myskey_myinfo_authcode_btn).performClick();
		assertEquals(app.getString(R.string.addinfo_incorrect_code), dialog());
		codeBox.setText(code);
		info.findViewById(R.id.myskey_myinfo_authcode_btn).performClick();
		// A correct code hides the code entry row.
		assertEquals(View.GONE, info.findViewById(R.id.myskey_myinfo_authcode_ti).getVisibility());

		((RadioButton) info.findViewById(R.id.myskey_myinfo_sex_m1)).setChecked(true);
		// With the e-mail verified and a sex chosen, saving completes with addinfo_complete_desc.
		info.findViewById(R.id.myskey_myinfo_save_btn).performClick();
		await(() -> dialog().equals(app.getString(R.string.addinfo_complete_desc)));
	}

	@Test
	public void withTheServerStoppedEachScreenShowsItsError() throws Exception {
		// With the server down, each screen must report its own error, and finally restarts the
		// server for later tests.
		StandInServer.stop();
		try {
			// The board reports the failure as the toast Communication error!.
			Robolectric.buildActivity(BoardNotice.class, new Intent().putExtra("idx", "lockkey_notice")).setup();
			await(() -> toast().equals("Communication error!"));

			// The tutorial toasts tutorial_server_error and finishes.
			Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
			await(() -> toast().equals(app.getString(R.string.tutorial_server_error)));
			assertTrue(tutorial.isFinishing());

			// Requesting a code toasts mycartviewdetail_sendmail_error.
			Activity info = Robolectric.buildActivity(AdditionalInfoActivity.class).setup().get();
			((EditText) info.findViewById(R.id.myskey_myinfo_email)).setText("member@example.com");
			info.findViewById(R.id.myskey_myinfo_req_authcode_btn).performClick();
			await(() -> toast().equals(app.getString(R.string.mycartviewdetail_sendmail_error)));
		} finally {
			StandInServer.start();
		}
	}
}
