package com.torrotix.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torrotix.widget.JSONParser;
import com.torrotix.widget.myLog;

/** A GET on a thread of its own; the Handler hears what 2 with the body, or what 1 with the Exception. */
public class CommonHttpConnection {
	private static final String TAG = "CommonHttpConnection";
	public static final int FAILED = 1;
	public static final int SUCCEEDED = 2;
	Context mContext;
	Handler mHandler;
	boolean mFlag;

	public CommonHttpConnection(Context context, Handler handler, boolean flag) {
		mContext = context;
		mHandler = handler;
		mFlag = flag;
	}

	public void get(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg;
				try {
					msg = Message.obtain(mHandler, SUCCEEDED, JSONParser.readText(url));
				} catch (Exception e) {
					myLog.e(TAG, "get " + url + ": " + e);
					msg = Message.obtain(mHandler, FAILED, e);
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}
}
