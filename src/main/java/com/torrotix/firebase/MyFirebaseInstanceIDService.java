/*
 * Stores each refreshed Firebase instance token under "registration_id", together with the current
 * app version under "appVersion", through Common.saveSharedPreferences.
 */
package com.torrotix.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torrotix.Common;
import com.torrotix.widget.myLog;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
    @Override
    public void onTokenRefresh() {
        // The token is logged and saved exactly as getToken returns it, even when no token is
        // available yet.
        String token = FirebaseInstanceId.getInstance().getToken();
        myLog.d(TAG, "*** FCM token = " + token);
        
        Common.saveSharedPreferences(PROPERTY_REG_ID, true, token, getApplicationContext());
        Common.saveSharedPreferences(PROPERTY_APP_VERSION, true, Common.getAppVersion(getApplicationContext()), getApplicationContext());
    }
}
