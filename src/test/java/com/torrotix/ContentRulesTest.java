/*
 * Robolectric tests for the rules beneath the content pickers and the app-slot screens. Paging
 * must stop once the server has no more, and a search with no match or a server that is down must
 * give a message. An offline device must get a retry dialog, image downloads must overwrite only
 * on request, and an app slot's four preference keys must be written and removed together. The
 * tests reuse ContentJobsTest's waitFor, scrollToEnd and toast, and two of them first run
 * closeWhileLoading, so that a search answered after its screen is gone happens before the real
 * checks.
 */
package com.torrotix;

import static com.torrotix.ContentJobsTest.scrollToEnd;
import static com.torrotix.ContentJobsTest.toast;
import static com.torrotix.ContentJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotix.applist.AllAppsActivity;
import com.torrotix.curation.CurationFragmentActivity;
import com.torrotix.emoticon.EmoticonFragmentActivity;
import com.torrotix.guide.GuideCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The rules the content jobs rest on: paging, empty and failed answers, the app slots' keys. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
	/**
	 * Robolectric sets up a new application for each test, and JUnit a new instance, so this is
	 * always the current test's application.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** Searches in a picker and closes it at once; the answer comes after the screen is gone. */
	static void closeWhileLoading(Class<? extends FragmentActivity> picker, int pager, int search) {
		// Finds the first page fragment by the tag FragmentPagerAdapter gives it,
		// android:switcher:<pager id>:0. It then clicks search, destroys the activity and waits
		// until that fragment's mStartConnection field turns false.
		ActivityController<? extends FragmentActivity> left = Robolectric.buildActivity(picker).setup();
		Object page = left.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":0");
		left.get().findViewById(search).performClick();
		left.destroy();
		// The field is read reflectively from the fragment found above and unboxed from Boolean.
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(page, "mStartConnection"));
	}

	/**
	 * The first page holds 10 items and the next page adds 2, making 12. One more scroll to the
	 * end must only show the toast No more!.
	 */
	@Test
	public void pagingAsksForMoreOnlyWhileTheServerHasMore() {
		StandInServer.start();
		closeWhileLoading(CurationFragmentActivity.class, R.id.pager, R.id.curation_search_btn);
		ActivityController<CurationFragmentActivity> picker = Robolectric.buildActivity(CurationFragmentActivity.class).setup();
		ListView list = picker.get().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 10);
		// Pausing and resuming between pages checks that paging still works after the screen comes
		// back.
		picker.pause().resume(); // back from an item
		scrollToEnd(list);
		waitFor(() -> list.getAdapter().getCount() == 12);
		scrollToEnd(list);
		assertEquals("No more!", toast());
	}

	/**
	 * A search for zzz must show the server's answer, No emoticon found for zzz, as a toast and
	 * leave the grid's adapter with 0 items.
	 */
	@Test
	public void searchWithNoMatchShowsTheServersAnswerAndAnEmptyGrid() {
		StandInServer.start();
		closeWhileLoading(EmoticonFragmentActivity.class, R.id.emoticon_pager, R.id.emoticon_search_btn);
		EmoticonFragmentActivity picker = Robolectric.buildActivity(EmoticonFragmentActivity.class).setup().get();
		AbsListView grid = picker.findViewById(android.R.id.list);
		waitFor(() -> grid.getAdapter().getCount() == 10);
		((TextView) picker.findViewById(R.id.emoticon_search_box)).setText("zzz");
		picker.findViewById(R.id.emoticon_search_btn).performClick();
		// The toast is matched by its text, since a toast from the earlier work could still be the
		// latest one.
		waitFor(() -> ShadowToastText.is("No emoticon found for zzz"));
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** The latest toast's text, once there is one. */
	static class ShadowToastText {
		static boolean is(String text) {
			return org.robolectric.shadows.ShadowToast.getLatestToast() != null && text.equals(toast());
		}
	}

	/**
	 * Tests two failures in turn. With the server stopped, the emoticon picker shows Communication
	 * error!. With no active network, the curation picker shows the retry dialog, and its first
	 * button finishes the picker and starts it again.
	 */
	@Test
	public void pickersAnswerAServerThatIsDownAndAnOfflineDevice() {
		StandInServer.start();
		StandInServer.stop();
		// The finally block restarts the server even if the wait times out, so the offline half of
		// the test still has it.
		try {
			Robolectric.buildActivity(EmoticonFragmentActivity.class).setup();
			waitFor(() -> ShadowToastText.is("Communication error!"));
		} finally {
			StandInServer.start();
		}

		// A null active NetworkInfo is how ConnectivityManager reports that there is no
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent intent = new Intent(app, CurationFragmentActivity.class);
		CurationFragmentActivity picker = Robolectric.buildActivity(CurationFragmentActivity.class, intent).setup().get();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_message);
		assertEquals(app.getString(R.string.retry_connect_message), ((TextView) dialog).getText().toString());
		((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_buttons)).getChildAt(0).performClick();
		waitFor(picker::isFinishing);
		assertEquals(CurationFragmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * cat.png and its thumbnail are first written as one-byte files. A download with the last
	 * argument false must keep the single byte, and one with true must replace it with the longer
	 * downloaded image.
	 */
	@Test
	public void imageDownloadOverwritesOnlyWhenAsked() throws Exception {
		StandInServer.start();
		File dir = new File(Environment.getExternalStorageDirectory() + app.getString(R.string.path), "emoticon");
		dir.mkdirs();
		File image = new File(dir, "cat.png");
		Files.write(image.toPath(), new byte[] { 1 });
		Files.write(new File(dir, com.torrotix.Utils.Common.THUMBNAIL_PREFIX + "cat.png").toPath(), new byte[] { 1 });
		String images = app.getString(R.string.url_domain) + "/images/emoticon/";
		com.torrotix.Utils.Common.HttpImageDownload(app, "cat.png", images, "emoticon", 80, false);
		assertEquals(1, image.length());
		com.torrotix.Utils.Common.HttpImageDownload(app, "cat.png", images, "emoticon", 80, true);
		assertTrue(image.length() > 1);
	}

	@Test
	public void appSlotKeysAreWrittenReadBackAndDeleted() {
		ContentJobsTest.installApp("com.example.memo", "Memo", Color.RED);
		String key = Common.FunctionIdx + "903";
		Intent intent = new Intent(app, AllAppsActivity.class).putExtra("key", key);
		AllAppsActivity apps = Robolectric.buildActivity(AllAppsActivity.class, intent).setup().get();
		// The delete button is hidden because slot 903 holds nothing yet.
		assertEquals(View.GONE, apps.findViewById(R.id.applist_deletebtn).getVisibility());
		ListView list = apps.getListView();
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		int memo = 0;
		while (!"com.example.memo".equals(((TextView) list.getChildAt(memo).findViewById(R.id.app_paackage)).getText().toString())) memo++;
		list.performItemClick(list.getChildAt(memo), memo, memo);

		assertEquals("com.example.memo", Common.getSharedPreferencesString(key, app));
		assertEquals("com.example.memo", Common.getSharedPreferencesString(key + "_pkgname", app));
		assertEquals("Memo", Common.getSharedPreferencesString(key + "_name", app));
		// The icon is stored as Base64 without line breaks; decoding it to a bitmap shows a real
		// PNG was saved.
		byte[] png = Base64.decode(Common.getSharedPreferencesString(key + "_icon", app), Base64.NO_WRAP);
		assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
		// The value from getEmtpyFunction is 8 with slot 903 taken and must become 9 once it is
		// deleted.
		assertEquals(8, GuideCommon.getEmtpyFunction(app));

		// Icons are loaded before the delete, so the later isUpdateFunction check shows that the
		// delete itself marked them for reload.
		Common.getFunctionIcons(app);
		apps = Robolectric.buildActivity(AllAppsActivity.class, intent).setup().get();
		apps.findViewById(R.id.applist_deletebtn).performClick();
		for (String part : new String[] { "", "_icon", "_pkgname", "_name" }) {
			assertEquals("", Common.getSharedPreferencesString(key + part, app));
		}
		assertEquals(9, GuideCommon.getEmtpyFunction(app));
		assertTrue("the keyboard reloads its icons", Common.isUpdateFunction());
	}
}
