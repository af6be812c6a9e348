/*
 * Stand-in for Firebase's FirebaseInstanceIdService (removed from current Firebase SDKs). Android's
 * push service hands a token refresh to the app by starting this service with the action below and
 * the new token as the string extra "token"; FirebaseInstanceId (stand-in) then holds it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
	public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
			FirebaseInstanceId.getInstance().token = intent.getStringExtra("token");
			onTokenRefresh();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
