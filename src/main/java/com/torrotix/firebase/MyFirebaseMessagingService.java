/*
 * Handles incoming Firebase messages. It takes the title and body from the notification part and
 * the action from the data map, and searches normalized keys for the action when needed. If
 * Common.isRunning reports the app running, it stores a QueryParams under the app name and shows a
 * notification unless "stop_notification" is set. Separately, a data message with a non-empty
 * "msg" becomes a FunNotification pointing at a URL built from the server domain, "path", the
 * encrypted IMEI and "code". It can also send upstream data messages and logs their outcome.
 */
package com.torrotix.firebase;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torrotix.App;
import com.torrotix.CKMain;
import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.data.QueryParams;
import com.torrotix.widget.FunNotification;
import com.torrotix.widget.myLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();	
	public static final String FCM_SERVER_KEY = "YOUR_FCM_SERVER_KEY";
	public static final String FCM_DATA_TITLE = "title";
	public static final String FCM_DATA_MESSAGE = "message";
	public static final String FCM_DATA_ACTION = "action";
	
	private final String SENDER_ID = "YOUR_SENDER_ID";
	
	private Random random = new Random();
	
	@Override
    public void onMessageReceived(RemoteMessage message) {

		myLog.i(TAG, "*** onMessageReceived");
		
		Map<String, String> data = message.getData();
		String notifi_title = "";
		String notifi_message = "";
		String notifi_action = "";
		String notifi_data = "";
		String notifi_type = "";
		String notifi_code = "";

		if (message.getNotification() != null) {
			notifi_title = message.getNotification().getTitle();
		}
		if (message.getNotification() != null) {
			notifi_message = message.getNotification().getBody();
		}
		if (message.getData() != null) {
			notifi_data = message.getData().toString();
		}

		// 1. data값.
		notifi_action = data.get(FCM_DATA_ACTION);
		notifi_code = data.get("k");
		notifi_type = data.get("type");
		
		// Every entry is logged. The fallback only fills notifi_action while it is still empty or
		// the text "null", so the first matching key wins.
		Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			
			String key = Common.getOnlyStrings(entry.getKey());
			String value = entry.getValue();
			
			myLog.d(TAG, String.format("*** onMessageReceived KEY : (%s), Value : (%s)", key, value));

			// Fall back to an "action" key that only matches after stripping
			if (TextUtils.isEmpty(notifi_action) || "null".equalsIgnoreCase(notifi_action)) {
				if (FCM_DATA_ACTION.equalsIgnoreCase(key)) {
					notifi_action = value;
				}
			}
		}

		String stopNoti = Common.getSharedPreferencesString("stop_notification", this);
		
		if (Common.isRunning(this) == true) {
			// 실행 중 푸시 발생
			myLog.d(TAG, "*** onMessageReceived 1 action: {" + notifi_action + "}");
			
			if (TextUtils.isEmpty(notifi_data) == false) {

				// 알림
				notifi_title = getApplicationContext().getResources().getString(R.string.app_name);
				QueryParams params = new QueryParams(notifi_title, notifi_message, notifi_action);
				App.setQueryParams(params);

				Intent intent = callActivityView(App.getQueryParams());
				
				// Any non-empty "stop_notification" value suppresses only this notification, not
				// the FunNotification.
				if (TextUtils.isEmpty(stopNoti)) {
					 Common.showNotification(getApplicationContext(), 1, notifi_title, notifi_message, intent);
				}
			}
		}

		try {			
			// 2. 알림표시
			String kid = data.get("kid");
        	// A missing "kid" means type 0. A non-numeric value throws NumberFormatException,
        	// which is caught below, so nothing is shown.
        	int type = TextUtils.isEmpty(kid) ? 0 : Integer.parseInt(kid);            
        	
        	String msg = data.get("msg");
        	if (TextUtils.isEmpty(msg))
        		return;	// a push with no message shows nothing
			String notifi_imgurl_path = data.get("imgurl");
        	String code = data.get("code");
			String path = data.get("path");
			String encIMEI = Common.getEncIMEI(getApplicationContext());
			if (TextUtils.isEmpty(encIMEI))
				encIMEI = "";

			// Example: path "event", encIMEI "abc" and code "7" give domain +
			// "/event/?abc&mission=7". A missing path or code is concatenated as the text "null".
			String url = new String(getResources().getString(R.string.rpad_httpdomain) + "/"+path+"/?"+encIMEI+"&mission="+code);
			
			FunNotification noti = new FunNotification(getApplicationContext());
			noti.FunNotificationAction(type, notifi_title, msg, url, notifi_imgurl_path);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}        
    }
	
	/**
	 * An activity already in the foreground is reused with REORDER_TO_FRONT. Otherwise CKMain is
	 * started with NEW_TASK and CLEAR_TOP.
	 */
	private Intent callActivityView(QueryParams params) {
		myLog.d(TAG, "*** callActivityView: " + params.toString());
		
		Intent intent;
		
		Class<?> foreclass = Common.getForegroundActivityClass(this);
		
		intent = new Intent(getApplicationContext(), CKMain.class);
		if (foreclass != null) {
			intent = new Intent(getApplicationContext(), foreclass);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		
		return intent;
	}
		
	public void send(HashMap<String, String> data) {
		myLog.d(TAG, "*** send: " + data.toString());
	
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        // Upstream messages are addressed to SENDER_ID + "@gcm.googleapis.com" and carry a random
        // message id from 0 to 9998.
        fm.send(new RemoteMessage.Builder(SENDER_ID + "@gcm.googleapis.com")
                .setMessageId(Integer.toString(random.nextInt(9999)))
                .setData(data)
                .build());
    }
	
		
    @Override
    public void onMessageSent(String msgId) {
        myLog.d(TAG, "*** onMessageSent: " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        myLog.e(TAG, "*** onSendError: " + msgId + ", Message: " + exception.getLocalizedMessage());
        exception.printStackTrace();
    }
	
}
