package com.torrotix;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void preferencesRoundTrip() {
		Application app = RuntimeEnvironment.getApplication();
		Common.saveSharedPreferences("k", true, "v", app);
		assertEquals("v", Common.getSharedPreferencesString("k", app));
		assertEquals("Torrotix Keyboard", app.getString(R.string.app_name));
	}
}
