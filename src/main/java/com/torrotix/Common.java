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

	/** Preference key of the search engine's id, one of the ids in SearchURLS (core's member, added here while missing on main). */
	public static final String SearchKEYTEXT = "search_engine";

	/** The search engines as flat id, URL pairs: the URL takes the search words appended. */
	public static String[] SearchURLS = {
			"-991", "https://search.naver.com/search.naver?query=",
			"-992", "https://www.google.com/search?q=",
			"-994", "https://www.baidu.com/s?wd=" };

	/** The same engines' home pages, opened when there are no search words. */
	public static String[] SearchURLS_blank = {
			"-991", "https://m.naver.com/",
			"-992", "https://www.google.com/",
			"-994", "https://www.baidu.com/" };

	/** Set when the browser handed its page to another browser. */
	public static boolean isSharedUrl = false;

	/** Set while a page loads resources in a sub web view. */
	public static boolean isSubWebview = false;

	private static boolean runningADVIEW = false;

	public static void setRunningADVIEW(boolean running) {
		runningADVIEW = running;
	}

	/** The MIME type of a URL's file extension, or null. */
	public static String getMimeType(String url) {
		String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(url);
		return extension == null ? null : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/** The device's id, the folder that its uploaded screenshots go into. */
	public static String getDevice(Context context) {
		return getIMEI(context);
	}

	/** {width, height} of the image file at uri, {0, 0} when it can't be read. */
	public static int[] getUrlImageSize(Context context, android.net.Uri uri) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			java.io.InputStream in = context.getContentResolver().openInputStream(uri);
			android.graphics.BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (Exception e) {
			return new int[] { 0, 0 };
		}
		return new int[] { Math.max(options.outWidth, 0), Math.max(options.outHeight, 0) };
	}

	/** True when airplane mode is off. */
	public static boolean checkAirPlaneMode(Context context) {
		return android.provider.Settings.Global.getInt(context.getContentResolver(),
				android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
	}

	/** True when a network is connected. */
	public static boolean newCheckInternet(Context context) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The value of the cookie name that the app's server set, or "". */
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

	// ================================================================ push and notifications (issue 8)
}
