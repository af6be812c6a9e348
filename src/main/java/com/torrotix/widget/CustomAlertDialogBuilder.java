package com.torrotix.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.view.WindowManager;

import com.torrotix.App;

/**
 * The app's alert built from the Application, for code that has no Activity (the share grid). It
 * shows over the activity in front (App.getActivity()) as an attached dialog, or, with none, as an
 * overlay.
 */
public class CustomAlertDialogBuilder extends CustomAlertDialog {

	public CustomAlertDialogBuilder(Application application) {
		super(application);
	}

	@Override
	public void show() {
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		Activity activity = App.getActivity();
		if (activity != null && !activity.isFinishing()) {
			wl.token = activity.getWindow().getDecorView().getWindowToken();
			wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		} else {
			wl.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_PHONE;
		}
		getWindow().setAttributes(wl);
		super.show();
	}
}
