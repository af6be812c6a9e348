/*
 * A Toast subclass that inflates a custom layout for each message, sets its text size in sp from
 * fontSize, then shows itself. Tapping the inflated view cancels the toast. Every overload funnels
 * into showToast(Context, String, int), which uses the stored mContext for inflation rather than
 * its context argument.
 */
package com.caltato.permissionoverlay.busevent;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caltato.permissionoverlay.R;

public class CustomToast extends Toast {

	Context mContext;
	int fontSize = 12;
	
	public CustomToast(Context context) {
		super(context);
		mContext = context;
	}
	
	public void showToast(String msg)
	{
		showToast(mContext, msg, Toast.LENGTH_SHORT);
	}
	
	public void showToast(String msg, int length)
	{
		showToast(mContext, msg, length);
	}
	
	/**
	 * The size is stored in fontSize, so later calls without a size keep using it.
	 */
	public void showToast(String msg, int length, int psize) {
		fontSize = psize;
		showToast(mContext, msg, length);
	}
	
	public void showToast(Context context, String msg, int length)
	{
		// Captured so the anonymous click listener can cancel this same toast instance.
		final CustomToast toast = this;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_toast, null);
		TextView text = (TextView) layout.findViewById(R.id.CustomToastText);
		text.setText(msg);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		show(this, layout, length);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toast.cancel();
			}
		});
	}

	private void show(Toast t, View v, int delay)
	{
		t.setDuration(delay);
		t.setView(v);
		t.show();
	}
}
