package com.torrotix.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

import com.torrotix.R;

	public class CustomProgressDialog extends ProgressDialog {
	final String TAG = "CustomProgressDialog";
	
	public CustomProgressDialog(Context context) {
		super(context);
		// The title feature must be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_progressdialog);
	}
}
