/*
 * Shows messages in a toast whose view is inflated from custom_toast, with the text in
 * CustomToastText sized in sp. The shorter overloads supply the constructor's context and
 * LENGTH_SHORT, and all of them end in showToast(Context, String, int), which sets the duration
 * and view on this same toast, shows it and cancels it when its view is tapped.
 */
package com.torrotix.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.R;

public class CustomToast extends Toast {
		Context mContext;
		int fontSize = 12;
		public CustomToast(Context context) {			
			super(context);	
			this.mContext = context;
		}
		public void showToast(String message){
			showToast(mContext, message, Toast.LENGTH_SHORT);
		}
		public void showToast(String message, int duration){			
			showToast(mContext, message, duration);
		}
		public void showToast(String message, int duration, int fontSize){
			// The size stays in the field, so later calls without a size keep it: after
			// showToast("a", d, 18), a plain showToast("b") is also 18 sp.
			this.fontSize = fontSize;
			showToast(mContext, message, duration);
		}
	public void showToast(Context context, String message, int duration) {
		// 顯示Toast
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = inflater.inflate(R.layout.custom_toast, null);
		TextView textView = (TextView) toastView
				.findViewById(R.id.CustomToastText);
		textView.setText(message);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
		show(this, toastView, duration);		
		//按下Toast任一區域就清除
		final Toast toast = this;
		toastView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toast.cancel();
			}
		});
	}

	private void show(Toast toast, View toastView, int duration) {
		toast.setDuration(duration);
		toast.setView(toastView);
		toast.show();
	}

}
