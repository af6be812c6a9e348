package com.torrotix;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
	}
}
