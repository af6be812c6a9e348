package com.torrotix;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric, as Android's launcher would start it (README: "Start").
 * Not part of the test run; run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.torrotix.webview.ShadowWebIconDatabase.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// launcher: CKMain (issue 2). A first start shows the install guide; after the guide, the main menu.
		StandInServer.start(); // the app's server, on this machine
		// the host stands for a device, which has an id: registration and the board send it
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, System.getProperty("device", "a1b2c3d4e5f60718"));
		CoreHost.launch();
		android.app.Activity guide = CoreHost.startNext(com.torrotix.guide.InstallGuide.class);
		System.out.println("== first start: " + guide.getClass().getSimpleName() + "\n" + CoreHost.text(guide));
		System.out.println("(screen: " + CoreHost.png(guide, "start-guide.png") + ")");
		System.out.println("== the guide, step by step: " + CoreHost.walkGuide((com.torrotix.guide.InstallGuide) guide));
		CKMain main = CoreHost.launch().get();
		System.out.println("== next start: CKMain\n" + CoreHost.text(main));
		System.out.println("(screen: " + CoreHost.png(main, "start-main.png") + ")");
		String menu = System.getProperty("menu"); // e.g. menu07: a main-menu entry tapped
		if (menu != null) {
			org.robolectric.Shadows.shadowOf(main.getApplication()).clearNextStartedActivities();
			main.findViewById(main.getResources().getIdentifier(menu, "id", main.getPackageName())).performClick();
			CoreHost.idle();
			if (!showStarted(menu)) {
				System.out.println("== " + menu + " on CKMain\n" + CoreHost.text(main));
				System.out.println("(screen: " + CoreHost.png(main, "start-" + menu + ".png") + ")");
			}
		}

		// keyboard: the input method bound to an editor, -Dkeys typed (issue 3)
		startKeyboard();
	}

	/** The keyboard (Korean type -Dhan, Cheonjiin by default) bound to an editor, -Dkeys typed on it. */
	void startKeyboard() throws Exception {
		RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi"); // a phone's screen
		KeyboardDriver.setting(R.string.key_sw_keyboard, Integer.parseInt(System.getProperty("han", "3")));
		KeyboardDriver keyboard = new KeyboardDriver();
		org.robolectric.Shadows.shadowOf(keyboard.app).clearNextStartedActivities();
		String keys = System.getProperty("keys", "ㅅㅅㅣㆍㄴㄱㅡㄴㄴ");
		keyboard.type(keys);
		System.out.println("keyboard: typed " + keys + " -> editor: " + keyboard.text());
		Bitmap png = Bitmap.createBitmap(keyboard.view.getWidth(), keyboard.view.getHeight(), Bitmap.Config.ARGB_8888);
		keyboard.view.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/keyboard.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("keyboard: target/keyboard.png");
		showStarted("keyboard");
	}

	/** Starts, as Android would, the screen that the app asked for last, and shows it; false if none. */
	static boolean showStarted(String by) throws Exception {
		android.content.Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return false;
		}
		android.app.Activity screen = org.robolectric.Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
		CoreHost.idle();
		System.out.println("== " + by + " started " + screen.getClass().getSimpleName() + "\n" + CoreHost.text(screen));
		System.out.println("(screen: " + CoreHost.png(screen, "start-" + by + "-screen.png") + ")");
		return true;
	}
}
