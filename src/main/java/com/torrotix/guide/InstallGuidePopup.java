/*
 * Shows a guide popup that keeps the screen on while the system settings app is running, and
 * closes itself once it is not. loopCheckCloseSettings posts a runnable to threadHandler that
 * checks once a second, through listRunningApplication, for a process whose name contains
 * com.android.settings; that check also requests a kill of the matched process's background
 * processes. While a match is found, the runnable reposts itself. On the first miss it sends what
 * 0 to mHandler, which clears threadHandler's queue and finishes the activity. getActivityForApp
 * only supplies the matched process's top activity for logging.
 */
package com.torrotix.guide;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Guide popup. Its close icon only shows a toast. onCreate starts polling; what 0 on mHandler
 * stops it and finishes the activity.
 */
public class InstallGuidePopup extends Activity implements
		WeakRefHandler.IOnHandlerMessage {
	private static final String TAG = "InstallGuidePopup";
	private Context mContext;

	private WeakRefHandler mHandler ;
	private Runnable mRunnable;
	private WeakRefHandler threadHandler;

	private static TextView message;
	private static ImageView messageIcon;

	CustomToast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		
		// Keeps the screen awake while the popup is open and blurs the window behind it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.guide_popup);
		mContext = this;
		mToast = new CustomToast(mContext);

		// Runs on the main thread; what 0 is the only code it acts on.
		mHandler = new WeakRefHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				myLog.d(TAG, "---- handleMessage - "+ msg.what);
				if (msg.what == 0) {
					if( threadHandler != null ) {
						// removeMessages(0) also drops the pending poll, since a runnable posted
						// with postDelayed travels as a message with what 0, so no check runs
						// after finish.
						threadHandler.removeMessages(0);
					}
					finish();
				}
			}
		};

		message = (TextView) findViewById(R.id.guide_popup_message);
		// The message text is formatted with the app name as its argument.
		message.setText(getString(R.string.step12_popup_closebtn, mContext.getResources().getString(R.string.app_name)));
		messageIcon = (ImageView) findViewById(R.id.guide_popup_close);
		messageIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mToast.showToast(InstallGuidePopup.this.getResources().getString(R.string.popup_guide_close_message), Toast.LENGTH_SHORT);
			}
		});
		loopCheckCloseSettings();
	}

	/**
	 * 실행 중인 프로세스 중 findkey를 포함하는 프로세스를 찾아 종료한다.
	 * 
	 * @return 찾았으면 true
	 */
	private boolean listRunningApplication(String findkey) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		/** task를 동작시켜서 확인 */
		List<RunningTaskInfo> task = am.getRunningTasks(100); // RunningTaskInfo
																// 클래스
		Iterator<RunningTaskInfo> it_succeededTask = task.iterator();
		myLog.d(TAG, "==================================");
		// Tasks are listed for logging only; nothing from this loop affects the result.
		while (it_succeededTask.hasNext()) { // 저장된 RunningTaskInfo만큼 반복문
			RunningTaskInfo i = it_succeededTask.next();
			int id = i.id;
			CharSequence desc = i.description;
			String top_activity = i.topActivity.getShortClassName(); // activity
																		// 값을
																		// 받아옵니다.
			int numOfActivities = i.numActivities; // activity의 개수를 구합니다.

			myLog.d(TAG, "listRunningApplication id:" + id + ", desc:" + desc
					+ ", topActivity:" + top_activity + ", numOfActivities:"
					+ numOfActivities);
		}

		/** 특정 프로세스를 리스트로 만들어서 비교 하자~ */
		Iterator<RunningAppProcessInfo> it_succeededApp = am
				.getRunningAppProcesses().iterator();
		boolean find = false;
		while (it_succeededApp.hasNext()) { // 저장된 RunningAppProcessInfo만큼 반복문
			RunningAppProcessInfo i = it_succeededApp.next();
			myLog.d(TAG, "process pid: " + i.pid + ", name=" + i.processName);
			if (!TextUtils.isEmpty(i.processName)) {
				// This is a substring match on the process name, so a name with a suffix after the
				// key also matches.
				if (i.processName.contains(findkey)) {
					// 찾았음.
					ComponentName activity = getActivityForApp(am, i);

					find = true;
					// force stop application
					am.killBackgroundProcesses(i.processName);

					// The top activity found for the process is only logged.
					myLog.d(TAG, "ComponentName=" + activity);
					myLog.d(TAG, "pkgs=" + Arrays.toString(i.pkgList));

					// Stops at the first match, so at most one process name is passed to
					// killBackgroundProcesses per call.
					break;
				}
			}
		}
		myLog.d(TAG, "==================================");
		return find;
	}

	/**
	 * Process Activity ComponentName 추출
	 */
	private ComponentName getActivityForApp(ActivityManager am,
			RunningAppProcessInfo process) {
		// Returns null for a null process; a null am is replaced with the system service.
		if (process == null)
			return null;

		if (am == null) {
			am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
		}
		List<RunningTaskInfo> taskList = am.getRunningTasks(9999);

		// Compares each task's base package with the process name by equals, so it finds only
		// processes named exactly after their package; the first such task wins.
		for (RunningTaskInfo info : taskList) {
			// 현재 프로세스의 패키지명이 여기서 가져온 패키지명과 동일하면
			if (info.baseActivity.getPackageName().equals(process.processName)) {
				return info.topActivity;
			}
		}
		return null;
	}

	/**
	 * Required by WeakRefHandler.IOnHandlerMessage and left empty; the work arrives as the posted
	 * runnable and through mHandler's own override.
	 */
	@Override
	public void handleMessage(Message msg) {
	}

	private void loopCheckCloseSettings() {
		mRunnable = new Runnable() {

			public void run() {
				// Clears any other pending copy of this runnable, so only one poll is queued at a
				// time.
				threadHandler.removeCallbacks(mRunnable);

				boolean find = listRunningApplication("com.android.settings");
				if (!find) {
					mHandler.sendEmptyMessage(0);
				} else {
					// Repeats every 1000 ms for as long as the settings process is found.
					threadHandler.postDelayed(this, 1000); // 1초후
															// 스레드를 시작합니다.
				}
			}
		};

		// Assigned before the first post, because run refers to threadHandler on its first pass.
		threadHandler = new WeakRefHandler(this);

		threadHandler.postDelayed(mRunnable, 1000); // 1초후 스레드를 시작합니다.
	}
}
