package com.torrotix.widget;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import com.torrotix.Utils.Common;

/** Fetches each named text file from the server and shows the i-th text in the i-th TextView. */
public class GetTextFromServer extends AsyncTask<String, Void, String[]> {
	Activity mActivity;
	int mFlag;
	int[] mTextViewIds;

	public GetTextFromServer(Activity activity, int flag, int... textViewIds) {
		mActivity = activity;
		mFlag = flag;
		mTextViewIds = textViewIds;
	}

	@Override
	protected String[] doInBackground(String... fileNames) {
		String[] texts = new String[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			texts[i] = Common.getTextfromServer(mActivity, fileNames[i]);
		}
		return texts;
	}

	@Override
	protected void onPostExecute(String[] texts) {
		for (int i = 0; i < texts.length && i < mTextViewIds.length; i++) {
			TextView tv = (TextView) mActivity.findViewById(mTextViewIds[i]);
			if (tv != null && texts[i] != null) {
				tv.setText(texts[i]);
			}
		}
	}
}
