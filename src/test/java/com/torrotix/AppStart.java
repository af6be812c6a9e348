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
public class AppStart {
	@Test
	public void start() throws Exception {
		// launcher: CKMain (issue 2). A first start shows the install guide; after the guide, the main menu.
		StandInServer.start(); // the app's server, on this machine
		CoreHost.launch();
		android.app.Activity guide = CoreHost.startNext(com.torrotix.guide.InstallGuide.class);
		System.out.println("== first start: " + guide.getClass().getSimpleName() + "\n" + CoreHost.text(guide));
		System.out.println("(screen: " + CoreHost.png(guide, "start-guide.png") + ")");
		System.out.println("== the guide, step by step: " + CoreHost.walkGuide((com.torrotix.guide.InstallGuide) guide));
		CKMain main = CoreHost.launch().get();
		System.out.println("== next start: CKMain\n" + CoreHost.text(main));
		System.out.println("(screen: " + CoreHost.png(main, "start-main.png") + ")");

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
		// a screen that a key started (emoticon picker, encoder, app picker, browser) is shown in turn
		android.content.Intent next = org.robolectric.Shadows.shadowOf(keyboard.app).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			android.app.Activity screen = org.robolectric.Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
			CoreHost.idle();
			System.out.println("== the keys started " + screen.getClass().getSimpleName() + "\n" + CoreHost.text(screen));
			System.out.println("(screen: " + CoreHost.png(screen, "start-keyboard-screen.png") + ")");
		}
	}
}
