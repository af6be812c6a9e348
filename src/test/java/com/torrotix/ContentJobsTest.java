/*
 * Robolectric tests that run the emoticon and curation pickers and the app-slot screens end to end
 * against the server StandInServer.start() brings up on this machine. Most tests type a token
 * through KeyboardDriver and take the intent the keyboard asked Android to start from the
 * application's shadow. They build that activity with Robolectric and assert on what comes back:
 * the editor's text, a share intent, a result intent or saved shared preferences. Network and task
 * threads are awaited with waitFor, which also advances the main looper; waitFor, scrollToEnd and
 * toast are shared with ContentRulesTest.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethod;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.torrotix.applist.AllAppsActivity;
import com.torrotix.applist.GetManyActivity;
import com.torrotix.curation.CurationFragmentActivity;
import com.torrotix.emoticon.EmoticonFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of emoticons, curation links and the app row's lists, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
	/** Runs the main looper (its clock too) until done holds; the network and tasks run on their threads. */
	static void waitFor(BooleanSupplier done) {
		// The 15-second limit is wall-clock time, not looper time, so a condition that never holds
		// fails with "timed out" instead of hanging the run.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves the looper's clock by 20 ms, so its delayed posts come due, then
			// sleeps 20 ms so background threads can post their results back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The list's scroll listener as the list calls it when a scroll stops at its end. */
	static void scrollToEnd(AbsListView list) {
		// AbsListView has no public getter for its scroll listener, so the framework's private
		// mOnScrollListener field is read by reflection.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		int count = list.getAdapter().getCount();
		// With the first visible item 0 and the visible count equal to the total, the last item
		// counts as on screen; with 10 items this is onScroll(list, 0, 10, 10). The idle state
		// change follows, as when a real scroll stops.
		listener.onScroll(list, 0, count, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static String code(GridView grid, int position) {
		// The cast throws ClassCastException if the grid's adapter holds anything other than
		// EmoticonData.
		return ((com.torrotix.emoticon.EmoticonData) grid.getAdapter().getItem(position)).getCode();
	}

	/**
	 * Opens the emoticon picker from the keyboard, then checks the first page, both image kinds,
	 * paging and search. Finally it checks that a tap puts the bracketed code into the editor and
	 * finishes the picker.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void emoticonPickerFromKeyboardPutsTheCode() throws Exception {
		StandInServer.start();
		KeyboardDriver k = new KeyboardDriver();
		k.type("{long:☺}");
		// Robolectric records the start the keyboard asked for instead of performing it, so the
		// picker is built by hand from that intent.
		Intent started = shadowOf(k.app).getNextStartedActivity();
		ActivityController<EmoticonFragmentActivity> opened = Robolectric.buildActivity(EmoticonFragmentActivity.class, started).setup();
		EmoticonFragmentActivity picker = opened.get();
		GridView grid = picker.findViewById(android.R.id.list);
		// The first page must hold 10 emoticons; the count is polled because the page arrives from
		// another thread.
		waitFor(() -> grid.getAdapter().getCount() == 10);
		assertEquals("70001", code(grid, 0));
		opened.pause().resume(); // briefly covered: paging and search go on

		// the GIF cell plays, a PNG cell shows its image
		ViewGroup gifFrame = grid.getChildAt(0).findViewById(R.id.emoticon_image_layout);
		// The frame must reach three children; getChildAt(2) relies on the GifImageView being the
		// third.
		waitFor(() -> gifFrame.getChildCount() == 3);
		GifImageView gif = (GifImageView) gifFrame.getChildAt(2);
		assertTrue(gif.isAnimating());
		ImageView png = grid.getChildAt(1).findViewById(R.id.emoticon_image);
		// The PNG cell's drawable is set only after its image has loaded, so it is polled as well.
		waitFor(() -> png.getDrawable() != null);

		// the next page at the end of the grid
		scrollToEnd(grid);
		// The count going from 10 to 15 means the second page added 5 emoticons.
		waitFor(() -> grid.getAdapter().getCount() == 15);

		// search by a word, while a page still loads
		picker.findViewById(R.id.emoticon_search_btn).performClick();
		TextView box = picker.findViewById(R.id.emoticon_search_box);
		box.setText("cat");
		picker.findViewById(R.id.emoticon_search_btn).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("60001", code(grid, 0));
		// The adapter count changes before the grid lays out its one cell, so getChildAt(0) is
		// read only after the child count settles at 1.
		waitFor(() -> grid.getChildCount() == 1);
		TextView shown = grid.getChildAt(0).findViewById(R.id.emoticon_code);
		assertEquals("the cell shows what a tap applies", "60001", shown == null ? null : shown.getText().toString());

		// The code reaches the editor asynchronously, hence the wait on the editor's text.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> k.text().length() > 0);
		// The code is applied in square brackets: 60001 becomes [60001].
		assertEquals("[60001]", k.text());
		assertTrue(picker.isFinishing());
	}

	/**
	 * Picks an emoticon while typing in another installed app. The picker then shares the
	 * emoticon's image file to that app instead of inserting a code, and the editor stays empty.
	 */
	@Test
	public void emoticonPickedWithoutEncryptIsSharedToTheAppTypedIn() {
		StandInServer.start();
		PackageInfo talk = new PackageInfo();
		talk.packageName = "com.kakao.talk";
		// The package is installed so that Robolectric's package manager knows it, as a device
		// with that app would.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(talk);
		KeyboardDriver k = new KeyboardDriver();
		k.info.packageName = "com.kakao.talk";
		// typing in that app: the editor's info as the system hands it to the input method
		((InputMethod) k.service.onCreateInputMethodInterface()).startInput(k.editor.onCreateInputConnection(k.info), k.info);
		k.type("☺");
		EmoticonFragmentActivity picker = Robolectric.buildActivity(EmoticonFragmentActivity.class, shadowOf(k.app).getNextStartedActivity()).setup().get();
		GridView grid = picker.findViewById(android.R.id.list);
		waitFor(() -> grid.getAdapter().getCount() == 10);
		assertEquals("60002", code(grid, 1));
		// Position 1 is tapped, the cell whose code was checked on the line above.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(picker.isFinishing());

		// The share starts only after the picker has finished, so the test waits until a start has
		// been recorded.
		waitFor(() -> shadowOf(k.app).peekNextStartedActivity() != null);
		// The recorded intent carries the send intent under EXTRA_INTENT, as a chooser intent
		// does; its package and stream are checked.
		Intent send = shadowOf(k.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.kakao.talk", send.getPackage());
		// The stream Uri's path is read as a local file, so the image must have been written to
		// storage with a non-zero length.
		File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("dog.png", image.getName());
		assertTrue(image.length() > 0);
		assertEquals("", k.text());
	}

	/**
	 * Clipboard text containing [10001] makes the clipboard watch ask for PopupEmoticonActivity.
	 * The popup then shows that emoticon's image and closes by itself.
	 */
	@Test
	public void emoticonCodeOnTheClipboardPopsItsImageUp() {
		StandInServer.start();
		KeyboardDriver k = new KeyboardDriver();
		DecodeJobsTest.startWatch(k.app); // the clipboard watch the keyboard starts
		((ClipboardManager) k.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "look [10001]"));
		waitFor(() -> shadowOf(k.app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(k.app).getNextStartedActivity();
		PopupEmoticonActivity popup = Robolectric.buildActivity(PopupEmoticonActivity.class, intent).setup().get();
		ImageView image = popup.findViewById(R.id.emoticon);
		waitFor(() -> image.getDrawable() != null);
		// Nothing in the test finishes the popup, so the following wait shows that it closes on
		// its own after showing the image.
		assertTrue(!popup.isFinishing());
		waitFor(popup::isFinishing);
	}

	/**
	 * Typing {-910} opens EncodeTextDialog, whose URL button starts the curation picker for a
	 * result. The picked link is handed back with receiveResult, as Android would call
	 * onActivityResult.
	 */
	@Test
	public void curationPickerReturnsTheLinkPicked() {
		StandInServer.start();
		KeyboardDriver k = new KeyboardDriver();
		k.type("{-910}");
		EncodeTextDialog encoder = Robolectric.buildActivity(EncodeTextDialog.class, shadowOf(k.app).getNextStartedActivity()).setup().get();
		encoder.findViewById(R.id.encode_url_setbtn).performClick();
		// Only the intent is used to build the picker. The same intent is passed to receiveResult
		// later so the shadow can find the request code it was started with.
		Intent pick = shadowOf(encoder).getNextStartedActivityForResult().intent;
		ActivityController<CurationFragmentActivity> opened = Robolectric.buildActivity(CurationFragmentActivity.class, pick).setup();
		CurationFragmentActivity picker = opened.get();
		ListView list = picker.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 10);

		opened.pause().resume(); // briefly covered, then a search while a page still loads
		// As in the emoticon test, the button is clicked before and after the box gets "skin";
		// that search must leave one row, titled Skins.
		picker.findViewById(R.id.curation_search_btn).performClick();
		((TextView) picker.findViewById(R.id.curation_search_box)).setText("skin");
		picker.findViewById(R.id.curation_search_btn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		waitFor(() -> list.getChildCount() == 1);
		TextView title = list.getChildAt(0).findViewById(R.id.curation_name);
		assertEquals("Skins", title.getText().toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's own result code and data are delivered to the dialog, which then holds the
		// picked item's link with num=7.
		shadowOf(encoder).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("http://localhost:18080/curation.php?num=7", encoder.getAddURLString());
	}

	/** An app the launcher can start, with an icon of one colour. */
	static void installApp(String pkg, String label, int color) {
		// Registers the package with a label, a MAIN/LAUNCHER activity named pkg + ".Main" and a
		// ColorDrawable icon, so that launchable-app queries list it and its icon has that colour.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The activity component is registered first, and the launcher filter is then attached to
		// that same component.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		pm.setApplicationIcon(pkg, new ColorDrawable(color));
	}

	/**
	 * Typing {-901} asks for AllAppsActivity with the key FunctionIdx + "901". Choosing Memo there
	 * fills that slot, and the keyboard then draws Memo's icon as its first function icon.
	 */
	@Test
	public void emptyAppSlotOfTheKeyboardIsFilledFromAllApps() {
		installApp("com.example.memo", "Memo", Color.YELLOW);
		KeyboardDriver k = new KeyboardDriver();
		k.type("{-901}");
		Intent started = shadowOf(k.app).getNextStartedActivity();
		assertEquals(Common.FunctionIdx + "901", started.getStringExtra("key"));
		AllAppsActivity apps = Robolectric.buildActivity(AllAppsActivity.class, started).setup().get();
		// The title ending in (F1) shows that key 901 is presented as the first slot.
		assertTrue(((TextView) apps.findViewById(R.id.applist_title)).getText().toString().endsWith("(F1)"));
		ListView list = apps.getListView();
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		// memo stays -1 if no row is labelled Memo.
		int memo = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Memo".equals(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString())) memo = i;
		}
		list.performItemClick(list.getChildAt(memo), memo, memo);
		assertTrue(apps.isFinishing());

		// After a layout and a draw of the keyboard, FunctionIcon index 0 must hold the yellow
		// ColorDrawable installed for Memo.
		k.layout();
		k.view.draw(new Canvas(Bitmap.createBitmap(k.view.getWidth(), k.view.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(Color.YELLOW, ((ColorDrawable) Common.FunctionIcon.get(0)).getColor());
	}

	/**
	 * Slots 901 to 907 are filled beforehand, leaving 908 and 909 free, while three apps with
	 * running services are offered. Two rows must start checked, a third check is refused, and
	 * saving fills only the two free slots.
	 */
	@Test
	public void getManySavesTheCheckedAppsIntoTheFreeSlotsOnly() {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= 7; i++) {
			Common.saveSharedPreferences(Common.FunctionIdx + (900 + i), true, "com.used" + i, app);
			Common.saveSharedPreferences(Common.FunctionIdx + (900 + i) + "_pkgname", true, "com.used" + i, app);
		}
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			installApp("org.example.app" + i, "App " + i, Color.BLUE);
			ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
			service.service = new ComponentName("org.example.app" + i, "org.example.app" + i + ".Sync");
			// Each service gets a different start time: 1000, 2000 and 3000 ms.
			service.activeSince = i * 1000;
			running.add(service);
		}
		// The three running services make the three apps that GetManyActivity lists as its three
		// rows.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);

		GetManyActivity many = Robolectric.buildActivity(GetManyActivity.class).setup().get();
		ListView list = many.getListView();
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
		int checked = 0;
		for (int i = 0; i < 3; i++) {
			checked += ((CheckBox) list.getChildAt(i).findViewById(R.id.getmany_check)).isChecked() ? 1 : 0;
		}
		assertEquals("as many as the slots that are free", 2, checked);
		// With both free slots already used, a tap on the third row is refused: the toast names
		// the limit 2 and the box stays unchecked.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(app.getString(R.string.getmany_max_exceded, 2), toast());
		assertTrue(!((CheckBox) list.getChildAt(2).findViewById(R.id.getmany_check)).isChecked());

		// The button with the id applist_cancelbtn saves here. Its toast reports 2 apps
		// registered, and slots 908 and 909 get app1 and App 2.
		many.findViewById(R.id.applist_cancelbtn).performClick();
		assertEquals(app.getString(R.string.getmany_regist_message, 2), toast());
		assertEquals("org.example.app1", Common.getSharedPreferencesString(Common.FunctionIdx + "908_pkgname", app));
		assertEquals("App 2", Common.getSharedPreferencesString(Common.FunctionIdx + "909_name", app));
		waitFor(many::isFinishing);
	}

	/**
	 * The overriding executor drops every task, so the load never ends and its progress dialog
	 * stays up; destroying the activity must dismiss that dialog.
	 */
	@Test
	public void getManyClosedWhileLoadingTakesItsDialogAlong() {
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the load still runs
		ActivityController<GetManyActivity> many = Robolectric.buildActivity(GetManyActivity.class).setup();
		android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		many.pause().stop().destroy();
		assertTrue(!loading.isShowing());
	}

	/** The text of the app's last toast (CustomToast's own view). */
	static String toast() {
		// getLatestToast returns null before any toast is shown, and this line then throws;
		// ShadowToastText.is checks for that first.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText)).getText().toString();
	}
}
