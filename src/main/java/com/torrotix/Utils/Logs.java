/*
 * Verbose and debug logging under one fixed tag, gated by a flag.
 */
package com.torrotix.Utils;

import android.util.Log;

public class Logs {
	
	/**
	 * False silences both methods.
	 */
	static boolean DEBUG = true;
	static String TAG = "KOREANBASIC_IME";

	public static void v(String msg) {
		if(DEBUG)
			Log.v(TAG, msg);
	}
	
	public static void d(String msg) {
		if(DEBUG)
			Log.d(TAG, msg);
	}
	
}
