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

	/** Who asks and from where, for the list requests; ts is the paging cursor (0 for the first page). */
	public static java.util.HashMap<String, String> getAddrParams(Context context, long ts) {
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("imei", getIMEI(context));
		params.put("email", getAccountEmailAddress(context));
		params.put("lang", getLanguageCode(context));
		params.put("ts", String.valueOf(ts));
		return params;
	}

	/** The value of the cookie name that the app's site set, or "". */
	public static String getCookieData(Context context, String name) {
		String cookies = android.webkit.CookieManager.getInstance().getCookie(context.getString(R.string.url_domain));
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(name)) {
					return pair[1];
				}
			}
		}
		return "";
	}

	// ================================================================ encode and decode (issue 6)

	// ================================================================ browser and sharing (issue 7)

	// ================================================================ push and notifications (issue 8)
}
