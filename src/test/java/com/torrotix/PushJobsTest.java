package com.torrotix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torrotix.firebase.MyFirebaseInstanceIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push jobs, each handed in as Android's push service hands it: an intent to the app's service for its action. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the app's service that the manifest names for the intent's action. */
	@SuppressWarnings("unchecked")
	static void hand(Application app, Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0);
		Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	@Test
	public void tokenRefreshIsRegistered() throws Exception {
		hand(app, new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).putExtra("token", "token-1"));

		assertEquals("token-1", Common.getSharedPreferencesString(MyFirebaseInstanceIDService.PROPERTY_REG_ID, app));
		assertEquals("1.0", Common.getSharedPreferencesString("appVersion", app));
	}
}
