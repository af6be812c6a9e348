package com.torrotix.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import android.view.ViewGroup;

import android.provider.Settings;

import com.torrotix.R;
import com.torrotix.StandInServer;
import com.torrotix.band.NaverBand;
import com.torrotix.facebook.AndroidFacebook;
import com.torrotix.network.UploadImage;
import com.torrotix.pinterest.SendPinterest;
import com.torrotix.widget.CustomAlertDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** ADView's share button and the share grid, with a few share targets installed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class ShareJobsTest {
	/** Installs an app with a launcher activity that also takes the given action (and scheme, if any). */
	static void install(String pkg, String action, String scheme) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.enabled = true;
		// The package is enabled so that package manager queries return it.
		pm.installPackage(info);
		pm.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// One activity carries both filters, so the package is found as a launchable app and as a
		// handler for the action.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		IntentFilter takes = new IntentFilter(action);
		takes.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			// With a scheme, the filter matches view intents whose data uses that scheme, such as
			// kakaolink or line.
			takes.addDataScheme(scheme);
		} else {
			// Without a scheme, the filter takes any MIME type, which send intents with typed
			// content match.
			takes.addDataType("*/*");
		}
		pm.addIntentFilterForActivity(main, launcher);
		pm.addIntentFilterForActivity(main, takes);
	}

	static GridView openShareGrid(ADView activity) {
		// Lets the page load's posted work finish before the share button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.ad_result_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The grid's adapter items are package names, in the order the app lists its targets.
		return (GridView) dialog.findViewById(R.id.share_box);
	}

	static void tap(GridView grid, int pos) {
		// Robolectric's web view provider keeps no frame (WebView.setFrame goes to it): set the
		// web view's frame to its parent's, as Android's layout would.
		View content = (View) ADView.mWebView.getParent();
		ReflectionHelpers.setField(View.class, ADView.mWebView, "mRight", content.getWidth());
		ReflectionHelpers.setField(View.class, ADView.mWebView, "mBottom", content.getHeight());
		// The item's view is built straight from the adapter and its icon is clicked, so this does
		// not depend on the grid having laid out its children.
		grid.getAdapter().getView(pos, null, grid).findViewById(R.id.trans_result_share_icon).performClick();
		// Runs the work the click posted to the main looper, so the started intents are recorded.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shareListsTheInstalledTargetsAndHandsTheScreenshotAndLinkToOne() throws Exception {
		install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
		install("jp.naver.line.android", Intent.ACTION_VIEW, "line");
		install("com.twitter.android", Intent.ACTION_SEND, null);
		ADView activity = WebJobsTest.open("https://example.com/a").get();

		GridView grid = openShareGrid(activity);
		// Only the three installed targets are listed.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("com.twitter.android", grid.getAdapter().getItem(2));
		tap(grid, 2);

		// The share goes through a chooser; the intent it wraps is the one aimed at the target.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", send.getPackage());
		// The text ends with a newline and then the page's address.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://example.com/a"));
		Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The screenshot has been written to a file that is not empty.
		assertTrue(new File(shot.getPath()).length() > 0);
	}

	/** The HTTP status of the uploaded image, once the upload (a background task) has ended. */
	static int uploaded(String url) throws Exception {
		// Starting at 0 makes the loop try at least once; 100 tries 50 ms apart give the upload
		// about 5 seconds to appear.
		int status = 0;
		for (int i = 0; i < 100 && status != 200; i++) {
			Thread.sleep(50);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			status = connection.getResponseCode();
			(status == 200 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
		}
		// The last status is returned, for example 404 if the image never appeared.
		return status;
	}

	/** The activity that the app (not the test's activity) started last. */
	static Intent started() {
		// Each call takes the next recorded start, so successive calls return starts in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void eachTargetHandsTheContentOnItsOwnWay() throws Exception {
		install("jp.naver.line.android", Intent.ACTION_VIEW, "line");
		install("com.facebook.katana", Intent.ACTION_SEND, null);
		install("com.nhn.android.band", Intent.ACTION_SEND, null);
		install("com.pinterest", Intent.ACTION_SEND, null);
		install("com.android.email", Intent.ACTION_SEND, null);
		StandInServer.start();
		// The device id becomes part of the uploaded image's path, as the check below shows.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		ADView activity = WebJobsTest.open("https://example.com/a").get();

		GridView grid = openShareGrid(activity);
		// The grid keeps its own order: LINE is installed first but sits at position 2.
		assertEquals(5, grid.getAdapter().getCount());
		tap(grid, 0); // Band: its screen, with the link and the screenshot, uploaded to the server
		Intent band = started();
		assertEquals(NaverBand.class.getName(), band.getComponent().getClassName());
		String image = band.getStringExtra("imageUrl");
		assertTrue(image.startsWith(activity.getString(R.string.shareImage_url) + "/dev1/"));
		// The uploaded screenshot can be fetched from the server.
		assertEquals(200, uploaded(image));

		tap(openShareGrid(activity), 1); // Facebook: its screen
		assertEquals(AndroidFacebook.class.getName(), started().getComponent().getClassName());

		tap(openShareGrid(activity), 2); // LINE: asks text or image, then hands the screenshot on
		CustomAlertDialogBuilder ask = (CustomAlertDialogBuilder) ShadowDialog.getLatestDialog();
		((ViewGroup) ask.findViewById(R.id.custom_alert_buttons)).getChildAt(1).performClick();
		// Child 1 of the button row is the image choice, so the screenshot file goes to LINE.
		assertTrue(started().getDataString().startsWith("line://msg/image/file:"));

		tap(openShareGrid(activity), 3); // Pinterest: its screen
		assertEquals(SendPinterest.class.getName(), started().getComponent().getClassName());

		tap(openShareGrid(activity), 4); // e-mail
		Intent mail = started();
		// Mail goes out as a SENDTO intent, not through the chooser.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://example.com/a"));
	}

	@Test
	public void aScreenshotThatFitsIsUploadedAtItsSizeAndAFailedUploadSaysSo() throws Exception {
		// Starting and then stopping leaves the port held by a socket that drops every connection,
		// so the upload fails.
		StandInServer.start();
		StandInServer.stop();
		try {
			UploadImage upload = new UploadImage(RuntimeEnvironment.getApplication());
			upload.sendPhoto(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), "dev1");
			// 300 by 200 fits, so the upload keeps that size.
			assertArrayEquals(new int[] { 300, 200 }, upload.getSize());
			String said = "";
			// The failure toast comes from a background task; this polls for up to about 5 seconds
			// until its text shows.
			for (int i = 0; i < 100 && !said.startsWith("Image upload"); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				said = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText)).getText().toString();
			}
			assertEquals("Image upload for sharing failed", said);
		} finally {
			// Restarts the server so that later tests find it up.
			StandInServer.start();
		}
	}

	@Test
	public void thePhotoTargetWithTheImageUncheckedAsksForOne() throws Exception {
		install("com.instagram.android", Intent.ACTION_SEND, null);
		ADView activity = WebJobsTest.open("https://example.com/a").get();

		GridView grid = openShareGrid(activity);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.share_item3)).setChecked(false);
		tap(grid, 0);
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_message);
		assertEquals("An image is required.", message.getText().toString());
		// Instagram is installed, so no store page is opened.
		assertNull("no store page for an app that is there", started());
	}

	@Test
	public void anEmoticonGoesToTheAppBeingTypedInOrItsStorePage() throws Exception {
		install("com.twitter.android", Intent.ACTION_SEND, null);
		Activity picker = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Message> replies = new ArrayList<Message>();
		ShareMedia media = new ShareMedia(picker, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the original may be recycled after
				// handling.
				replies.add(Message.obtain(msg));
			}
		});
		File emoticon = new File(picker.getCacheDir(), "e.png");
		new FileOutputStream(emoticon).close();
		int twitter = media.isShareCheck("com.twitter.android");
		// isShareCheck maps an installed package to its share button's id.
		assertEquals(R.id.ad_result_share_twitter, twitter);
		media.setEmoticon(true);
		media.shareContents(twitter, "", "", "", "http://localhost:18080/images/e.png", emoticon.getPath(), 100, 100);
		shadowOf(Looper.getMainLooper()).idle();

		// The reply carries the list of send intents in obj.
		assertEquals(1, replies.get(0).what);
		Intent send = ((List<Intent>) replies.get(0).obj).get(0);
		assertEquals("com.twitter.android", send.getPackage());
		// The emoticon goes out as a file stream from its local path.
		assertEquals(Uri.fromFile(emoticon), send.getParcelableExtra(Intent.EXTRA_STREAM));

		media.shareContents(R.id.ad_result_share_instagram, "", "", "", "http://localhost:18080/images/e.png", emoticon.getPath(), 100, 100);
		// Instagram is not installed, so the store page for it is opened from the picker activity.
		assertEquals("market://details?id=com.instagram.android", shadowOf(picker).getNextStartedActivity().getDataString());
	}

	@Test
	public void kakaoTargetsGoThroughTheKakaoHelpers() throws Exception {
		install("com.kakao.story", Intent.ACTION_VIEW, "storylink");
		install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
		ADView activity = WebJobsTest.open("https://example.com/a").get();

		tap(openShareGrid(activity), 0);
		// KakaoStory sits at position 0 and KakaoTalk at position 1.
		Uri story = started().getData();
		assertEquals("storylink", story.getScheme());
		assertEquals(activity.getPackageName(), story.getQueryParameter("appid"));

		tap(openShareGrid(activity), 1);
		Intent talk = started();
		assertEquals("com.kakao.talk", talk.getPackage());
		// JSON escapes slashes as \/; undoing that lets the addresses be matched as written.
		String template = talk.getData().getQueryParameter("template_json").replace("\\/", "/");
		// The link is wrapped in the app's openUrl.php, with the page address URI-encoded.
		assertTrue(template, template.contains(activity.getString(R.string.share_url) + "/openUrl.php?url=" + Uri.encode("https://example.com/a")));
		assertTrue(template, template.contains(activity.getString(R.string.shareImage_url)));
	}

	@Test
	public void aShareResultWithoutAFileIsLetGo() {
		ADView activity = WebJobsTest.open("https://example.com/a").get();
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
		// A result with no file starts nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
