/*
 * Robolectric tests drive the ADView browser through the "QUERY" extra and check what its WebView
 * loads, which view methods its buttons call, and how its web client, chrome client and download
 * listener answer. Each test opens the activity with open() and reads results through the shadow
 * of the static ADView.mWebView, so the assertions rely on that field holding the view of the
 * activity set up last. Engine choices are saved with Common.saveSharedPreferences before open(),
 * since the load happens during setup. The download tests poll a background job for up to 100
 * rounds of 50 ms, about five seconds.
 */
package com.torrotix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.torrotix.Common;
import com.torrotix.StandInServer;
import android.widget.TextView;

import com.torrotix.R;
import com.torrotix.widget.CustomAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browser's jobs, as the keyboard, a popup, a curation row or a notification opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class WebJobsTest {
	/**
	 * Returns the controller rather than the activity, so tests can run later lifecycle steps or
	 * deliver a new intent to the same activity.
	 */
	static ActivityController<ADView> open(String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADView.class).putExtra("QUERY", query);
		return Robolectric.buildActivity(ADView.class, intent).setup();
	}

	/**
	 * Reads the static mWebView rather than anything on the argument; the shadow reports the last
	 * URL passed to loadUrl, or null if none was.
	 */
	static String loaded(ADView activity) {
		return shadowOf((WebView) ADView.mWebView).getLastLoadedUrl();
	}

	@Test
	public void urlLoadsAndButtonsActOnTheWebView() {
		ADView activity = open("https://example.com/a").get();
		assertEquals("https://example.com/a", loaded(activity));
		// After these two entries example.com/b is the current page, which is the URL the reopen
		// button is expected to hand to ACTION_VIEW.
		shadowOf((WebView) ADView.mWebView).pushEntryToHistory("https://example.com/a");
		shadowOf((WebView) ADView.mWebView).pushEntryToHistory("https://example.com/b");

		activity.findViewById(R.id.ad_result_back).performClick();
		assertEquals(1, shadowOf((WebView) ADView.mWebView).getGoBackInvocations());
		activity.findViewById(R.id.ad_result_forward).performClick();
		assertEquals(1, shadowOf((WebView) ADView.mWebView).getGoForwardInvocations());
		activity.findViewById(R.id.ad_result_reload).performClick();
		assertEquals(ADView.mWebView.getUrl(), loaded(activity));

		activity.findViewById(R.id.ad_result_reopen).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/b", browser.getDataString());
		// Reopen both hands the page to another app and finishes ADView.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noWordsOpenTheEnginesHomeAndAnUnknownEngineFallsBackToTheDefaultSearch() {
		Application app = RuntimeEnvironment.getApplication();
		// With this engine value and no words, the engine's home page loads instead of a search
		// URL.
		Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-994", app);
		assertEquals("https://www.baidu.com/", loaded(open("").get()));
		// "-1" matches no engine, so the words are appended to R.string.searchURL: "cats" loads
		// searchURL + "cats".
		Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-1", app);
		assertEquals(app.getString(R.string.searchURL) + "cats", loaded(open("cats").get()));
	}

	@Test
	public void closeFinishesAndTheSameQueryOpensAgain() {
		ADView first = open("https://example.com/a").get();
		first.findViewById(R.id.ad_result_finish).performClick();
		assertTrue(first.isFinishing());
		assertEquals("https://example.com/a", loaded(open("https://example.com/a").get()));
	}

	@Test
	public void theSameQueryAfterLeavingOtherwiseStillShowsThePage() {
		// The first activity is destroyed before the second opens; the context check shows
		// mWebView now belongs to the new activity rather than the destroyed one.
		open("https://example.com/a").pause().stop().destroy();
		ADView second = open("https://example.com/a").get();
		assertEquals(second, ADView.mWebView.getContext());
		assertEquals("https://example.com/a", loaded(second));
	}

	@Test
	public void wordsLoadTheChosenEnginesSearch() {
		Application app = RuntimeEnvironment.getApplication();
		// Words are put in the engine's query parameter: "hello" gives
		// search.naver.com/search.naver?query=hello.
		Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-991", app);
		assertEquals("https://search.naver.com/search.naver?query=hello", loaded(open("hello").get()));
	}

	@Test
	public void aPageThatFailsShowsTheErrorPageAndSaysWhy() throws Exception {
		ADView activity = open("https://example.com/a").get();
		WebView view = ADView.mWebView;
		// The client's error callback is called directly; -2 is WebViewClient.ERROR_HOST_LOOKUP,
		// which must map to the "Host Lookup Error" title.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "no host", "https://example.com/a");

		assertEquals("file:///android_asset/web_error.html", loaded(activity));
		// Opening the asset proves web_error.html is packaged; a missing asset throws IOException
		// and fails the test.
		activity.getAssets().open("web_error.html").close();
		CustomAlertDialog dialog = (CustomAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Host Lookup Error", ((TextView) dialog.findViewById(R.id.custom_alert_title)).getText().toString());
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
		open("https://example.com/a");
		List<Boolean> answers = new ArrayList<Boolean>();
		shadowOf((WebView) ADView.mWebView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com/",
				(origin, allow, retain) -> answers.add(allow));
		// Nothing is answered while the dialog waits, so a page gets no location before the user
		// picks.
		assertTrue(answers.isEmpty());
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_buttons)).getChildAt(1).performClick();
		assertEquals(Arrays.asList(false), answers);
	}

	@Test
	public void aDownloadGoesToTheDownloadsFolderUnderTheServersFileName() {
		open("https://example.com/a");
		DownloadListener page = shadowOf((WebView) ADView.mWebView).getDownloadListener();
		// Two Content-Disposition forms: a quoted name followed by another parameter, and an
		// unquoted name with a folder part and a trailing semicolon; the folder part is dropped,
		// so the second file is saved as plan.txt.
		page.onDownloadStart("https://example.com/get?id=1", "", "attachment; filename=\"report.pdf\"; size=3", "application/pdf", 3);
		page.onDownloadStart("https://example.com/get?id=2", "", "attachment; filename=notes/plan.txt;", "text/plain", 3);
		DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
		assertEquals("report.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getTitle());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "plan.txt").getPath(),
				shadowOf(shadowOf(downloads).getRequest(1)).getDestination().getPath());
	}

	@Test
	public void aFileDownloadedByTheBrowserIsOfferedToShare() throws Exception {
		StandInServer.start();
		open("https://example.com/a");
		// The file is read from localhost port 18080, so StandInServer.start() has to run first.
		ADView.myDownloadFromUrl("http://localhost:18080/terms.txt", "terms.txt", "text/plain", "Downloading..");
		Intent chooser = null;
		// Polls for up to about five seconds; if no chooser was started, chooser stays null and
		// the flag check throws NullPointerException.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			chooser = ShareJobsTest.started();
		}
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The shared file is the EXTRA_STREAM of the chooser's inner intent, a file: Uri that must
		// point at a non-empty file.
		Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", file.getScheme());
		assertTrue(new File(file.getPath()).length() > 0);
	}

	@Test
	public void aDownloadThatFailsSaysSo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A request for /none on the local server is expected to fail; OUT names the file the
		// screen would write.
		Intent intent = new Intent(app, mDownload.class).putExtra("URL", "http://localhost:18080/none")
				.putExtra("OUT", new File(app.getCacheDir(), "none").getPath()).putExtra("TITLE", "Downloading..");
		mDownload screen = Robolectric.buildActivity(mDownload.class, intent).setup().get();
		for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
			Thread.sleep(50);
			// Idling the main looper each round lets work posted back from the download thread
			// run, so the screen can finish and show its toast.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The toast uses a custom view, so its text is read from the CustomToastText view rather
		// than from the toast's own text.
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText);
		assertEquals(app.getString(R.string.download_fail), toast.getText().toString());
	}

	@Test
	public void aSecondUrlForTheOpenBrowserLoads() {
		ActivityController<ADView> browser = open("https://example.com/a");
		Intent second = new Intent(RuntimeEnvironment.getApplication(), ADView.class).putExtra("QUERY", "https://example.com/b");
		// Android delivers a new intent to a running activity between onPause and onResume, so the
		// same activity must load the second URL.
		browser.pause().newIntent(second).resume();
		assertEquals("https://example.com/b", loaded(browser.get()));
	}

	@Test
	public void linksToAppsLeaveTheBrowserAndWebLinksStay() throws Exception {
		ADView activity = open("https://example.com/a").get();
		WebView view = ADView.mWebView;
		android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();

		// False lets the WebView load web links itself; app links return true and leave the page
		// where it is.
		assertTrue(!client.shouldOverrideUrlLoading(view, "https://example.com/b"));
		assertTrue(client.shouldOverrideUrlLoading(view, "kakaolink://send?msg=hi"));
		// With no app for the kakaolink scheme the link is still taken from the WebView, but
		// nothing is started.
		assertEquals(null, shadowOf(activity).getNextStartedActivity()); // KakaoTalk is not installed
		// Registers a package that handles ACTION_VIEW for kakaolink, after which the same link
		// starts an activity.
		ShareJobsTest.install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
		assertTrue(client.shouldOverrideUrlLoading(view, "kakaolink://send?msg=hi"));
		assertEquals("kakaolink://send?msg=hi", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:0101234"));
		assertEquals("tel:0101234", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPagesBackCommandGoesBackOnePageAndItsMailLinksOpenTheMailApp() {
		ADView activity = open("https://example.com/a").get();
		WebView view = ADView.mWebView;
		for (String page : new String[] { "a", "b", "c" }) {
			shadowOf(view).pushEntryToHistory("https://example.com/" + page);
		}
		WebViewClientClass client = new WebViewClientClass(activity);
		assertTrue(client.shouldOverrideUrlLoading(view, "app://back"));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@example.com", mail.getDataString());
	}
}
