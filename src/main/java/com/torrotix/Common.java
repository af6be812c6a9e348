package com.torrotix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** What the app's parts share: preferences, device facts, encodings, the keyboard's tables and UI helpers. */
public class Common {
	private static final String PREFERENCES = "torrotix";

	// ---------------------------------------------------------------- preferences

	/** Stores value under key; a null value stores the flag as a boolean. */
	public static void saveSharedPreferences(String key, boolean flag, String value, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		if (value == null) {
			editor.putBoolean(key, flag);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	public static String getSharedPreferencesString(String key, Context context) {
		try {
			return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		} catch (ClassCastException e) {
			return "";
		}
	}

	public static boolean getSharedPreferencesBoolean(String key, Context context) {
		try {
			return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, false);
		} catch (ClassCastException e) {
			return false;
		}
	}

	public static void removeSharedPreferences(String key, Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
	}

	// ---------------------------------------------------------------- device and app

	/** The device's id (the secure Android id). */
	public static String getIMEI(Context context) {
		String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** The first account's e-mail address on the device, or "". */
	public static String getAccountEmailAddress(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (account.name != null && account.name.contains("@")) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			// no permission to read the accounts
		}
		return "";
	}

	public static String getLanguageCode(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return (locale == null ? Locale.getDefault() : locale).getLanguage();
	}

	/** {width, height} of the display in pixels; with portrait, the shorter side first. */
	public static int[] getDisplaySize(Context context, boolean portrait) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = dm.widthPixels, h = dm.heightPixels;
		if (portrait && w > h) {
			return new int[] { h, w };
		}
		return new int[] { w, h };
	}

	// ---------------------------------------------------------------- encoding

	public static String getBase64encode(String text) {
		if (text == null) {
			return "";
		}
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String getBase64decode(String text) {
		try {
			return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- UI

	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	// ================================================================ launcher, guide, settings (issue 2)

	// ================================================================ keyboard (issue 3)

	// ================================================================ server requests (issue 4)

	// ================================================================ emoticons, curation, app lists (issue 5)

	// ================================================================ encode and decode (issue 6)

	// ================================================================ browser and sharing (issue 7)

	// ================================================================ push and notifications (issue 8)

	/** Added to a push's kid for the "KID" that ADView cancels; 0 keeps it the notification's own id. */
	public static final long NOTIFICATION_ID = 0;

	/** The letters of text alone (a push's data key with spaces, digits or signs dropped). */
	public static String getOnlyStrings(String text) {
		return text == null ? "" : text.replaceAll("[^\\p{L}]", "");
	}

	/** True while the app's process is in the foreground. */
	public static boolean isRunning(Context context) {
		android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == android.os.Process.myPid()) {
					return process.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/** The class of this app's activity in front, or null when none of its activities is. */
	public static Class<?> getForegroundActivityClass(Context context) {
		android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		java.util.List<android.app.ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null
				|| !context.getPackageName().equals(tasks.get(0).topActivity.getPackageName())) {
			return null;
		}
		try {
			return Class.forName(tasks.get(0).topActivity.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The app's version name, or "". */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
