/*
 * Watches the system clipboard and, for each accepted copy, scans the text for encrypted segments,
 * decrypts them and passes the results to a popup service, or opens an emoticon popup for a
 * five-character bracketed code. The clip listener gates events through the static isExpireData
 * flag, which reopens 500 ms later, then passes the text to a single-thread executor running
 * WriteHistoryRunnable. On Android 6.0 and later, when drawing over other apps is not allowed, it
 * requests that permission and polls once a second until it is granted, then shows a toast.
 * Decrypted results are also kept in static lists for later reuse.
 */
package com.torrotix;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.caltato.permissionoverlay.HecPermissionListener;
import com.caltato.permissionoverlay.PermPermission;
import com.torrotix.network.MCrypt;
import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClipboardMonitorService extends Service {
	private static final String TAG = "ClipboardMonitorService";

	public static final String RUN_CLIPBOARD_MONITOR = "lockey_ClipboardMonitor";

	/**
	 * One worker thread, so clips are decrypted one at a time in the order they arrive, away from
	 * the listener's thread.
	 */
	private ExecutorService mThreadPool =
			Executors.newSingleThreadExecutor();

	// 복호화한 텍스트 임시 저장시 사용
	public static ArrayList<String> resultText;
	/**
	 * Parallel to resultText: for each entry at the same index, the position of 'v' in its
	 * converted string, or -1 when there is none.
	 */
	public static ArrayList<Integer> resultType;
	private Handler handler;
	private ClipboardManager mClipboardManager;

	// API 23 (마쉬멜로) 이상의 버전에서 다른 애플리케이션 위에 그려지기 허용이 되었는지 체크하는 변수
	CustomToast toast;
	private Handler threadHandler;
	private Handler grantHandler;
	private Runnable myRunnable;

	/**
	 * Set in onCreate and used as the Context for overlay checks, toasts and the permission
	 * request.
	 */
	public static ClipboardMonitorService instance = null;

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myLog.d(TAG, "onCreate");

		instance = this;
		toast = new CustomToast(instance);

		// 토스트 메세지를 띄우기 위한 핸들러 등록
		handler = new Handler(getMainLooper());

		mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Registered here and removed in onDestroy, so the listener lives only as long as the
		// service.
		mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		myLog.d(TAG, "onDestroy");
		if (mClipboardManager != null) {
			mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		myLog.d(TAG, "onBind");
		// Binding is refused by returning null, so the service is only used through startService.
		return null;
	}

	// External Storage 쓰기 가능 여부 체크
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
    	@Override
    	public void onPrimaryClipChanged() {
    		myLog.d(TAG, "onPrimaryClipChanged");

    		final ClipData clip = mClipboardManager.getPrimaryClip();

    		// Each change schedules a reset of isExpireData to true 500 ms later; the Thread is
    		// only used as a Runnable and is never started. Changes that arrive before the reset
    		// see the flag false and are skipped, e.g. two copies 200 ms apart give one
    		// decryption.
    		Thread repeatThread = new Thread(new hasExpireData());
    		new Handler().postDelayed(
    				repeatThread,
				    500
				    );

    		// Processing only when the property value is true; a cleared clipboard has no clip
    		if(isExpireData && clip != null) {

        		// Cleared before queuing so that repeated change events for a single copy are not
        		// processed twice.
        		isExpireData = false;

        		// Only the first item's text is used; getText can return null for non-text clips,
        		// and run() then ignores it.
        		mThreadPool.execute(new WriteHistoryRunnable(clip.getItemAt(0).getText()));

    		}
    	}
    };

    /**
     * Static, so every instance of the service shares this gate.
     */
    static boolean isExpireData = true;

    class hasExpireData implements Runnable {
		// 중복 처리를 막는 플래그를 다시 허용 상태로 되돌림
		@Override
		public void run() {
			isExpireData = true;
		}
	}

	private class WriteHistoryRunnable implements Runnable {

		private final CharSequence mTextToWrite;
		private final Date mNow;

		public WriteHistoryRunnable(CharSequence textToWrite) {
			mTextToWrite = textToWrite;
			mNow = new Date(System.currentTimeMillis());
		}

		@Override
		public void run() {
			// Null or empty text, such as a copied image or URI, ends the work here.
			if (TextUtils.isEmpty(mTextToWrite)) {
				return;
			}

			processDecryptText(mTextToWrite.toString());
		}

		/**
		 * Collects runs that start at 's' and end at the next 't'. A second 's' inside a run
		 * discards it and starts a new one. A finished run is kept only if every character is in
		 * a-f, the REPLACE_KEY_ALPHA characters, s, t or v. Any other character turns into '*',
		 * which rejects the run. E.g. "xxssabtyy" yields ["sabt"].
		 */
		public ArrayList<String> isEncryptedText(String message) {
			ArrayList<String> resultData = new ArrayList<String>();
			boolean isStartString = false;
			StringBuffer tempData = new StringBuffer("");
			StringBuffer regexRemove = new StringBuffer("[^a-f");
			for (int i = 0; i < MCrypt.REPLACE_KEY_ALPHA.length; i++) {
				regexRemove.append(MCrypt.REPLACE_KEY_ALPHA[i]);
			}
			regexRemove.append("stv]");
			String removeRegex = regexRemove.toString();
			for(int i=0; i<message.length(); i++) {
				if (isStartString == true && (message.charAt(i) == 't' || message.charAt(i) == 's')) {
					if (message.charAt(i) == 't') {
						tempData.append(message.charAt(i));
						String normalEncString = tempData.toString().replaceAll(removeRegex, "*");
						if (TextUtils.isEmpty(normalEncString) == false && normalEncString.contains("*") == false) {
							resultData.add(normalEncString);
						}
					}
					tempData.delete(0, tempData.length());
					isStartString = false;
				}
				if (isStartString == false && message.charAt(i) == 's') {
					isStartString = true;
					tempData.append(message.charAt(i));
					continue;
				}
				if (isStartString == true) {
					tempData.append(message.charAt(i));
				}
			}
			return resultData;
		}

		/**
		 * Reads the characters between the first '[' and the next ']'. E.g. "[12345]hi" gives
		 * "12345", and the emoticon window opens only when the code is exactly five characters
		 * long. With no ']' it reads to the end, and a ']' before any '[' gives an empty code.
		 */
		public void checkGetEmoticon(String message) {
			boolean isNumeric = false;
			StringBuffer emoticonCode = new StringBuffer("");
			for (int i=0;i<message.length();i++) {
				if (message.charAt(i) == ']') {
					break;
				}
				if (isNumeric == true) {
					emoticonCode.append(message.charAt(i));
				}
				if (message.charAt(i) == '[') {
					isNumeric = true;
				}
			}
			myLog.d(TAG, "-- runEmoticonWindow - checkGetEmoticon - code:" + emoticonCode.toString());
			if (emoticonCode.length() == 5) {
				runEmoticonWindow(emoticonCode.toString());
			}
		}

		@SuppressLint("NewApi")
		public void processDecryptText(String message) {
			checkGetEmoticon(message);
			// Removes every non-letter, e.g. "s1a b-t" becomes "sabt", so that separators inserted
			// into a copied segment do not split it.
			String modifiedMessage = message.replaceAll("[^a-zA-Zst]", " ").replaceAll(" ", "");
			ArrayList<String> decData = isEncryptedText(modifiedMessage);
			ArrayList<String> decResult = new ArrayList<String>();
			ArrayList<Integer> decResultEncType = new ArrayList<Integer>();
			if (decData.size() > 0) {
				// API 23 이상에서 다른 애플리케이션위에 그려주기 허용 체크
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// 다른 애플리케이션위에 그려주기 허용 상태 읽어옴
					if(!Settings.canDrawOverlays(instance)) {
						// Returns before decrypting, so this clip gives no popup and the
						// permission flow runs instead.
						setOverlayPermission();
						return;
					}
				}
				for (int i=0;i<decData.size();i++) {
					String encData = decData.get(i);
					if (TextUtils.isEmpty(encData) == false) {
						String onlyEncData = Common.getOnlyEncString(encData);
						// 치환해제
						String encAlphaDecData = Common.getConvertAlphaToNumber(onlyEncData);
						int encType = encAlphaDecData.indexOf("v");
						String decrypt = SecureNetworkUtil.getPrivateDecString(getBaseContext(), encAlphaDecData);
						if (TextUtils.isEmpty(decrypt) == false) {
							String base64decrypt = Common.getBase64decode(decrypt);
							// Only segments that decode and pass validation are added, together
							// with their type, so the two lists stay index-aligned.
							if (Common.isValidDecrypt(base64decrypt) == true) {
								decResult.add(base64decrypt);
								decResultEncType.add(encType);
							}
						}
					}
				}
				// Nothing is stored or shown when every segment failed.
				if (decResult.size() > 0) {
					setResultText(decResult, decResultEncType);
					runDecryptWindow(decResult, decResultEncType);
				}
			} else {
				myLog.d(TAG, "Unknown decrypt texts");
			}
		}

	}

	/**
	 * Sends the results to PopupTextService as two parallel extras; starting a service that is
	 * already running delivers this new intent to it.
	 */
	private void runDecryptWindow(
			ArrayList<String> paramResultText,
			ArrayList<Integer> paramResultType) {

		myLog.d(TAG, "-- runDecryptWindow data count: " + paramResultText.size());

		Intent intent = new Intent(getBaseContext(), PopupTextService.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
		);
		intent.putStringArrayListExtra(
				"cliparray", paramResultText);
		intent.putIntegerArrayListExtra(
				"enctype", paramResultType);
		intent.setAction("lockey_PopupTextService_array_string");
		startService(intent);
	}

	// 이모티콘 팝업 화면 실행
	private void runEmoticonWindow(String emoticonUrl) {
		myLog.d(TAG, "-- runEmoticonWindow - emoticonUrl: " + emoticonUrl);

		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context
		// rather than from an Activity.
		Intent intent = new Intent(getBaseContext(), PopupEmoticonActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
		);
		intent.putExtra("emoticonUrl", emoticonUrl);
		startActivity(intent);
	}

	// 복호화한 텍스트 임시 저장시 사용
	public void setResultText(ArrayList<String> paramData, ArrayList<Integer> paramType) {
		// Runs on the executor thread; the static fields hold these same list references, which
		// the getters return.
		resultText = paramData;
		resultType = paramType;
	}

	public ArrayList<String> getResultText() {
		return resultText;
	}

	public ArrayList<Integer> getResultType() {
		return resultType;
	}

	/**
	 * Re-sends the last stored results; setResultText must have run first, or the size call on the
	 * null list fails.
	 */
	private void runDecryptWindow() {
		runDecryptWindow(getResultText(), getResultType());
	}

	// API 23 (마쉬멜로) 이상의 버전에서 다른 애플리케이션 위에 그려지기 허용이 되었는지 체크하는 쓰레드 체크 중단 여부 플래그
	private boolean stopOverlayChecker = false;

	private void setStopOverlayChecker(boolean paramStatus) {
		stopOverlayChecker = paramStatus;
	}

	private boolean getStopOverlayChecker() {
		return stopOverlayChecker;
	}

	/**
	 * Either outcome ends polling; a denial also shows the denied permission names in a toast.
	 */
	HecPermissionListener hecpermissionlistener = new HecPermissionListener() {
		@Override
		public void onPermissionGranted() {
			myLog.d(TAG, "-- onPermissionGranted");
			setStopOverlayChecker(true);
			if (threadHandler != null) {
				// Drops any pending poll, so the one-second loop ends without waiting for its next
				// check.
				threadHandler.removeCallbacksAndMessages(null);
			}
		}

		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			setStopOverlayChecker(true);
			if (threadHandler != null) {
				threadHandler.removeCallbacksAndMessages(null);
			}
			toast.showToast("Permission Denied\n"
							+ deniedPermissions.toString());
		}
	};

	// API 23 (마쉬멜로) 이상의 버전에서 다른 애플리케이션 위에 그려지기 허용이 되었는지 체크하는 쓰레드
	@SuppressLint("NewApi")
	class loopCheckCanDrawOverlays implements Runnable {

		final int delayMillis = 1000;
		Handler chandler;

		public loopCheckCanDrawOverlays(Handler handler) {
			chandler = handler;
		}

		@Override
		public void run() {
			// When permission is present it signals chandler with what 0. Otherwise it re-runs
			// itself after delayMillis, unless a permission callback has stopped the loop.
			if (Settings.canDrawOverlays(instance)) {
				if (chandler != null) {
					chandler.sendEmptyMessage(0);
				}
			} else {
				if (getStopOverlayChecker() == false) {
					// A fresh Handler on each miss is stored in the field so that the permission
					// callbacks can cancel the latest pending poll.
					threadHandler = new Handler();
					threadHandler.postDelayed(this, delayMillis);
				}
			}
		}
	}

	// API 23 이상에서 오버레이 권한 필요
	public void setOverlayPermission() {
		// 권한 허용 여부를 주기적으로 확인하고, 허용되면 토스트 메세지 표시
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to a Handler below, so its run() executes on the main thread rather than
				// in a new thread.
				Thread overlayChecker = new Thread(
						new loopCheckCanDrawOverlays(
								new Handler() {
									@Override
									public void handleMessage(Message msg) {
										// 0 is the only message loopCheckCanDrawOverlays sends,
										// meaning permission is now granted.
										if(msg.what == 0){
											Log.d(TAG, "-- overlayChecker handler");
											toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
											toast.showToast(getResources().getString(R.string.popup_message),
													Toast.LENGTH_LONG);

											try {
												if (grantHandler != null && myRunnable != null) {
													// Cancels the permission request if it has not run
													// yet, since it is no longer needed.
													grantHandler.removeCallbacks(myRunnable);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}));
				// This local variable shadows the field, so the first check cannot be cancelled by
				// the callbacks; only later polls go through the field.
				Handler threadHandler = new Handler();
				threadHandler.post(overlayChecker);

			}
		});

		// Tied to the main looper so that the permission request runs on the UI thread.
		grantHandler = new Handler(getBaseContext().getMainLooper());
		myRunnable = new Runnable() {
			@Override
			public void run() {
				new PermPermission(instance)
				.setPermissionListener(hecpermissionlistener)
				.setDeniedMessage(	// 거부시 노출되는 메세지 설정
						"마시멜로 이상부터 복호화된 암호를 화면에 즉시 표현하기 위하여 필요한 설정입니다. 반드시 허용하셔야 복호화된 내용이 보입니다.")
				.setPermissions( // 허용요청 퍼미션 지정
						"android.permission.SYSTEM_ALERT_WINDOW")
				.check();
			}
		};
		grantHandler.post(myRunnable);
	}

	/**
	 * Uses the main-looper handler created in onCreate, so it must not be called before onCreate.
	 */
	private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}
}
