/*
 * Helpers for nine function slots kept in shared preferences, keyed Common.FunctionIdx plus 901 to
 * 909, and a comparator for AppData. saveFunction fills the empty slots from the chosen apps, in
 * list order, through saveFunctionKey, and getEmtpyFunction counts the slots whose package entry
 * is empty.
 */
package com.torrotix.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.torrotix.Common;
import com.torrotix.applist.AppData;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public class GuideCommon {
	public GuideCommon() {
	}

	/**
	 * Sorts AppData by its running value, compared as zero-padded strings.
	 */
	public final static Comparator<AppData> mComparator = new Comparator<AppData>() {
		private final Collator collator = Collator.getInstance();

		@SuppressLint("DefaultLocale")
		public int compare(AppData object1, AppData object2) {
			// The int cast drops any fraction. Padding to 30 digits makes string order follow
			// numeric order for non-negative values; for example, 9 and 12 become ...09 and ...12.
			String left = String.format("%030d", (int) object1.getRunning());
			String right = String.format("%030d", (int) object2.getRunning());

			return collator.compare(left, right);
		}
	};
	
	/**
	 * Writes the package name under the bare key and under key_pkgname, and the app name under
	 * key_name; i must be a valid index into mList.
	 */
	public static void saveFunctionKey(Context context, String key, int i, List<AppData> mList ) {
		Common.saveSharedPreferences(key, true, mList.get(i).getAppPackageName(), context);
		Common.saveSharedPreferences(key + "_pkgname", true, mList.get(i).getAppPackageName(), context);
		Common.saveSharedPreferences(key + "_name", true, mList.get(i).getAppName(), context);
	}
	
	
	static public int saveFunction( Context context, List<AppData> mList ) {
		int nRetSave = 0;
		int nIdx = 0;
		if( mList != null && mList.size()>0) {
			for( int ii=1; ii<10; ii++ ) {
				// ii runs from 1 to 9, so the keys end in 901 through 909.
				String key = Common.FunctionIdx + String.valueOf(Math.abs(ii+900));

				String funcPkg = Common.getSharedPreferencesString(key, context);
				if( TextUtils.isEmpty(funcPkg) ) {
					// The search resumes after the last app used, so each chosen app fills at most
					// one slot. For example, empty slots 901 and 903 with chosen apps at indices 2
					// and 5 receive index 2 and index 5. Once the list is exhausted, later empty
					// slots stay empty.
					for( int i=nIdx; i<mList.size(); i++) {
						if( mList.get(i).getAppChoice()) {
							
							saveFunctionKey(context, key, i, mList );
							
							nRetSave++;
							nIdx = i+1;
							break;
						}
					}
				}
			}
		}
		return nRetSave;
	}
	
	static public int getEmtpyFunction( Context context ) {
		int nRetEmpty = 0;
		for( int ii=1; ii<10; ii++ ) {
			String key = Common.FunctionIdx + String.valueOf(Math.abs(ii+900))+"_pkgname";

			String funcPkg = Common.getSharedPreferencesString(key, context);
			// Checks the _pkgname entry, while saveFunction tests the bare key; saveFunctionKey
			// writes both with the same package name.
			if( TextUtils.isEmpty(funcPkg) ) {
				nRetEmpty++;
			}
		}
		return nRetEmpty;
	}
	
}
