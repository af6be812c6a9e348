package com.torrotix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric, as Android's launcher would start it (README: "Start").
 * Not part of the test run; run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// launcher: CKMain (issue 2)

		// keyboard: the input method bound to an editor, -Dkeys typed (issue 3)
	}
}
