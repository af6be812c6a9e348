/*
 * Drives the launcher CKMain through the app's start-up jobs under Robolectric: a first start
 * handed to InstallGuide and then TutorialActivity, and later starts that show the main menu and
 * its pages. Most tests begin with laterStart, which stores the guide flag and has CoreHost enable
 * and choose the keyboard, so CKMain stays open instead of handing over. A choice is checked
 * twice: as the int the "setting" preferences hold, read by setting, and as the highlight drawable
 * on its row, read by highlighted. askPermissions listens on the TedPermission bus, and the two
 * permission tests compare what it heard.
 */
package com.torrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.busevent.TedBusProvider;
import com.gun0912.tedpermission.busevent.TedPermissionEvent;
import com.squareup.otto.Subscribe;
import com.torrotix.board.BoardNotice;
import com.torrotix.guide.InstallGuide;
import com.torrotix.guide.TutorialActivity;
import com.torrotix.setting.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of issue 2, run from the launcher's start as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	/**
	 * The same application supplies the preferences, strings, package manager and system services
	 * that every helper and test reads.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** A later start: the guide done, the keyboard enabled and chosen. */
	CKMain laterStart() throws Exception {
		// The stored flag alone is not enough for a later start: CoreRulesTest shows that with the
		// keyboard enabled but not chosen, the launcher starts InstallGuide again with setup21, so
		// both keyboard steps follow.
		Common.saveSharedPreferences("InstallGuide", true, "1", app);
		CoreHost.enableKeyboard();
		CoreHost.chooseKeyboard();
		return CoreHost.launch().get();
	}

	/**
	 * The key is the string resource's text, and -1 means nothing was stored, which none of the
	 * values the tests expect (1, 2, 3, 9, 13) can be.
	 */
	int setting(int key) {
		return app.getSharedPreferences("setting", 0).getInt(app.getString(key), -1);
	}

	/**
	 * Each getDrawable call gives a new Drawable object, so the check compares the ConstantState
	 * the background shares with the highlight resource; a background from any other resource
	 * compares false.
	 */
	static boolean highlighted(CKMain main, int id) {
		return main.findViewById(id).getBackground().getConstantState()
				== main.getDrawable(R.drawable.rounded_item_bg_ov).getConstantState();
	}

	/** An app on the device with a launcher entry and a service running since the given time. */
	void runningApp(String pkg, long since) throws Exception {
		// A package only counts when it has an activity that answers the launcher filter and a
		// running service, so both are registered here.
		android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		android.app.ActivityManager.RunningServiceInfo service = new android.app.ActivityManager.RunningServiceInfo();
		service.service = new android.content.ComponentName(pkg, pkg + ".Sync");
		// activeSince is what orders the apps: the first-start test expects the one running
		// longest in the lower slot.
		service.activeSince = since;
		// The list keeps every service added so far in this test, and the whole list is handed
		// over each time, so a second call does not drop the first app.
		running.add(service);
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/**
	 * JUnit makes a new test instance for each test method, so the list starts empty in every
	 * test.
	 */
	final List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();

	@Test
	public void firstStartRunsTheGuideToItsEndAndTheTutorial() throws Exception {
		// Chat has run since 2000 and mail since 1000; the guide is expected to store mail (1000,
		// the older) under 901, chat under 902, and nothing under 903, since only two apps are
		// running.
		runningApp("org.example.chat", 2000);
		runningApp("org.example.mail", 1000);
		CKMain main = CoreHost.launch().get();
		// With no guide flag stored, the launcher finishes itself and starts InstallGuide.
		assertTrue(main.isFinishing());
		InstallGuide guide = CoreHost.startNext(InstallGuide.class);
		// Neither setup11 nor setup21 is passed, so the guide starts at its welcome step, as the
		// first title below shows.
		assertFalse(guide.getIntent().hasExtra("setup11") || guide.getIntent().hasExtra("setup21"));

		// walkGuide returns each step's title in the order the steps appeared, so the list below
		// also checks their order.
		List<String> titles = CoreHost.walkGuide(guide);

		assertEquals(Arrays.asList("Welcome to Torrotix Keyboard", "Enable Torrotix Keyboard", "Choose Torrotix Keyboard",
				"Torrotix Keyboard: keyboard type", "Torrotix Keyboard is ready"), titles);
		assertEquals("1", Common.getSharedPreferencesString("InstallGuide", app));
		assertEquals("-992", Common.getSharedPreferencesString(Common.SearchKEYTEXT, app));
		assertEquals(1, setting(R.string.key_sw_keyboard)); // the 2-beolsik row chosen on the way
		assertEquals(9, setting(R.string.key_keyskin)); // a default the guide saves
		assertEquals("org.example.mail", Common.getSharedPreferencesString(Common.FunctionIdx + "901_pkgname", app));
		assertEquals("org.example.chat", Common.getSharedPreferencesString(Common.FunctionIdx + "902_pkgname", app));
		assertEquals("", Common.getSharedPreferencesString(Common.FunctionIdx + "903_pkgname", app));
		// At the guide's end it finishes, starts TutorialActivity, and leaves tutorial_flag false.
		assertTrue(guide.isFinishing());
		assertNotNull(CoreHost.nextIntent(TutorialActivity.class));
		assertFalse(Common.getSharedPreferencesBoolean("tutorial_flag", app));
	}

	@Test
	public void laterStartShowsTheMainMenu() throws Exception {
		CKMain main = laterStart();
		String screen = CoreHost.text(main);
		// The item is passed as the assertion message, so a failure names the missing entry.
		for (String item : new String[] { "In-app shop", "How to use", "Keyboard type", "Key options", "Keyboard skin", "Notices", "Exit", "V1.0" }) {
			assertTrue(item, screen.contains(item));
		}
		// A later start opens no guide at all.
		assertNull(CoreHost.nextIntent(InstallGuide.class));
	}

	@Test
	public void keyboardTypeIsSavedAndShownChosenAgain() throws Exception {
		CKMain main = laterStart();
		main.findViewById(R.id.menu03).performClick();
		// The row named type2 stores 3, so the digit in a row's id is not the stored value; the
		// guide's 2-beolsik row stores 1.
		main.findViewById(R.id.step31_type2).performClick();
		assertEquals(3, setting(R.string.key_sw_keyboard));
		// The return to the main menu is delayed, so a second's wait is needed before menu03 can
		// be found again.
		CoreHost.waitSecond();
		assertNotNull(main.findViewById(R.id.menu03)); // back at the main menu

		main.findViewById(R.id.menu03).performClick();
		// Reopening the page reads the stored 3 back and highlights only the row it belongs to.
		assertTrue(highlighted(main, R.id.step31_type2));
		assertFalse(highlighted(main, R.id.step31_type0));
	}

	@Test
	public void keyOptionsAndSkinAreSavedAndShownChosenAgain() throws Exception {
		CKMain main = laterStart();
		main.findViewById(R.id.menu04).performClick();
		main.findViewById(R.id.step32_type8).performClick();
		// The two clicks leave both keysize and addbutton at 2 and raise the update and restart
		// flags checked below.
		main.findViewById(R.id.step32_type11).performClick();
		assertEquals(2, setting(R.string.key_keysize));
		assertEquals(2, setting(R.string.key_addbutton));
		assertTrue(Common.isUpdateFunction());
		assertTrue(Common.isRequreRestart());
		CoreHost.waitSecond();
		assertTrue(highlighted(main, R.id.step32_type8)); // the key options page stays open

		main.findViewById(R.id.step32_backbtn).performClick();
		main.findViewById(R.id.menu06).performClick();
		// For skins the row's digit and the stored value agree: type13 stores 13.
		main.findViewById(R.id.step35_type13).performClick();
		assertEquals(13, setting(R.string.key_keyskin));
		// Once 13 is stored, isChangeSkin(13) answers false.
		assertFalse(Common.isChangeSkin(13));
		CoreHost.waitSecond();
		main.findViewById(R.id.menu06).performClick();
		assertTrue(highlighted(main, R.id.step35_type13));
	}

	@Test
	public void tutorialIndexStartsTheTutorialAtItsStep() throws Exception {
		CKMain main = laterStart();
		main.findViewById(R.id.menu02).performClick();
		// Index entry g5 opens the tutorial at step 7, not step 5.
		main.findViewById(R.id.step34_g5).performClick();
		Intent tutorial = CoreHost.nextIntent(TutorialActivity.class);
		assertEquals(7, tutorial.getIntExtra("step", -1));
		// Masking keeps only the two flags under test, so other flags the intent carries do not
		// break the comparison.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				tutorial.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	@Test
	public void shopSaysSoWhenNoBillingServiceAnswers() throws Exception {
		CKMain main = laterStart();
		main.findViewById(R.id.menu01).performClick();
		// Idling lets the billing connection attempt finish; with no billing service answering,
		// the not-ready text appears on the page and as a toast, and no product is listed.
		CoreHost.idle();
		String notReady = app.getString(R.string.subscript_service_not_ready);
		assertTrue(CoreHost.text(main).contains(notReady));
		assertEquals(notReady, ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.product_items)).getChildCount());
	}

	@Test
	public void noticesOpenTheBoardAndExitEnds() throws Exception {
		CKMain main = laterStart();
		main.findViewById(R.id.menu07).performClick();
		// The board is started with idx set to the notice board's name, and is then built from
		// that very intent to check its screen.
		Intent board = CoreHost.nextIntent(BoardNotice.class);
		assertEquals("lockkey_notice", board.getStringExtra("idx"));
		BoardNotice notice = Robolectric.buildActivity(BoardNotice.class, board).setup().get();
		assertTrue(CoreHost.text(notice).contains("Notices"));

		// menu10 is Exit, and it finishes the launcher.
		main.findViewById(R.id.menu10).performClick();
		assertTrue(main.isFinishing());
	}

	/** Runs the permission request of every start, answering as the user does; returns the answer, heard on the bus that carries it to PermissionCheck's listener. */
	List<String> askPermissions(boolean grant) throws Exception {
		CKMain main = laterStart();
		final List<String> heard = new ArrayList<>();
		// Otto finds listeners by their public @Subscribe methods, so the anonymous object with
		// one such method receives each TedPermissionEvent.
		Object ear = new Object() {
			@Subscribe
			public void onPermissionResult(TedPermissionEvent event) {
				heard.add(event.hasPermission() ? "granted" : "denied " + event.getDeniedPermissions());
			}
		};
		// Registering before the permission screen starts keeps its result from being posted
		// before anyone listens.
		TedBusProvider.getInstance().register(ear);
		String[] asked = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (grant) {
			// Granting before the screen starts lets it find all three held and finish without
			// asking.
			shadowOf(app).grantPermissions(asked);
		}
		TedPermissionActivity screen = CoreHost.startNext(TedPermissionActivity.class);
		if (!grant) {
			// The screen asks for exactly the three permissions, in this order.
			assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
			// Phone state and storage are denied and accounts granted, so the denied list holds
			// the first and third; the negative button then closes the dialog the denial shows.
			screen.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST, asked,
					new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		CoreHost.idle();
		// The bus is a singleton, so the listener is removed before returning to leave no listener
		// from this call on it.
		TedBusProvider.getInstance().unregister(ear);
		// In both paths the permission screen finishes.
		assertTrue(screen.isFinishing());
		return heard;
	}

	@Test
	public void grantedPermissionsReachTheListener() throws Exception {
		assertEquals(Arrays.asList("granted"), askPermissions(true));
	}

	@Test
	public void deniedPermissionsReachTheListenerAndAreShown() throws Exception {
		// Only the two denied permissions are reported, in the order they were asked.
		assertEquals(Arrays.asList("denied [android.permission.READ_PHONE_STATE, android.permission.WRITE_EXTERNAL_STORAGE]"), askPermissions(false));
		// The toast uses a custom view, so its text is read from CustomToastText.
		android.widget.TextView toast = (android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.CustomToastText);
		assertTrue(toast.getText().toString().startsWith("Permission Denied"));
	}
}
