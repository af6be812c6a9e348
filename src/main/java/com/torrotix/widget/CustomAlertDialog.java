package com.torrotix.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotix.Common;
import com.torrotix.R;

/** An alert with a title, a message and a row of buttons, each with its own click listener. */
public class CustomAlertDialog extends Dialog {
	private final TextView mTitle;
	private final TextView mMessage;
	private final LinearLayout mButtons;
	private int mButtonHeight = 50;

	public CustomAlertDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_dialog);
		mTitle = (TextView) findViewById(R.id.custom_alert_title);
		mMessage = (TextView) findViewById(R.id.custom_alert_message);
		mButtons = (LinearLayout) findViewById(R.id.custom_alert_buttons);
	}

	/** Sets the message (when not null) and one button per label, the i-th label with the i-th listener. */
	public void setCustomAlertDialog(String message, String[] labels, View.OnClickListener... listeners) {
		if (message != null) {
			setMessage(message);
		}
		mButtons.removeAllViews();
		for (int i = 0; i < labels.length; i++) {
			addButton(labels[i], i < listeners.length ? listeners[i] : null);
		}
	}

	public void setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
		mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
	}

	public void setButtonHeight(int dp) {
		mButtonHeight = dp;
		for (int i = 0; i < mButtons.getChildCount(); i++) {
			mButtons.getChildAt(i).getLayoutParams().height = (int) Common.convertDpToPixel(getContext(), dp);
		}
	}

	public void setPositiveButton(String label, View.OnClickListener listener) {
		addButton(label, listener);
	}

	public void setNegativeButton(String label, View.OnClickListener listener) {
		addButton(label, listener);
	}

	private void addButton(String label, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(listener);
		mButtons.addView(button, new LinearLayout.LayoutParams(0,
				(int) Common.convertDpToPixel(getContext(), mButtonHeight), 1f));
	}
}
