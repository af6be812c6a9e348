package com.torrotix.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.torrotix.R;

	public class CustomProgressDialog extends ProgressDialog {
	final String TAG = "CustomProgressDialog";
	
	public CustomProgressDialog(Context context) {
		super(context);
		// The title feature must be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// The base dialog installs its own content in onCreate, so the layout is set after it.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_progressdialog);
	}
}
