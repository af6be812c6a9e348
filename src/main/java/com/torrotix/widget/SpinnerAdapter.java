/*
 * Spinner adapter that renders its strings in a given text color and size. The closed spinner uses
 * the platform's simple spinner item layout, and the open list uses the dropdown item layout with
 * a next_btn_tblue background. Both views reuse a passed-in view when there is one and read the
 * label from the array given to the constructor.
 */
package com.torrotix.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrotix.R;

public class SpinnerAdapter extends ArrayAdapter<String> {
	Context context;
	int fontSize;
	int fontColor;
	String[] items = new String[] {};
	public SpinnerAdapter(Context context, int textViewResourceId, String[] objects, int fSize, int fColor) {
		super(context, textViewResourceId, objects);
		items = objects;
		this.context = context;
		fontSize = fSize;
		fontColor = fColor;
	}
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		if (null == cnvtView) {
			cnvtView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, prnt, false);
		}
		// API 21 and later use the getDrawable overload that takes a theme, here with none.
		if (Build.VERSION.SDK_INT >= 21) {
			cnvtView.setBackground(context.getResources().getDrawable(R.drawable.next_btn_tblue, null));	
		} else {
			cnvtView.setBackground(context.getResources().getDrawable(R.drawable.next_btn_tblue));
		}
		TextView txtView = (TextView)cnvtView.findViewById(android.R.id.text1);
		// position indexes the constructor's array, so that array must have an entry for every
		// position the spinner shows.
		txtView.setText(items[position]);
	    txtView.setTextColor(fontColor);
	    // setTextSize with one argument takes the value in scaled pixels (sp).
	    txtView.setTextSize(fontSize);
		return cnvtView;
	}

	@Override
	public View getView(int position, View cnvtView, ViewGroup prnt) {
		if (null == cnvtView) {
			cnvtView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, prnt, false);
		}
		TextView txtView = (TextView)cnvtView.findViewById(android.R.id.text1);
		txtView.setText(items[position]);
	    txtView.setTextColor(fontColor);
	    txtView.setTextSize(fontSize);
		return cnvtView;
	}	
}
