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

	private static int popupViewCount = 0;

	/** The cipher text of an "s...t" segment: the frame letters s and t taken off. */
	public static String getOnlyEncString(String text) {
		return text.replaceAll("[st]", "");
	}

	/** Turns the letters of MCrypt.REPLACE_KEY_ALPHA back into the digits 0..9 they stand for. */
	public static String getConvertAlphaToNumber(String text) {
		for (int i = 0; i < com.torrotix.network.MCrypt.REPLACE_KEY_ALPHA.length; i++) {
			text = text.replace(com.torrotix.network.MCrypt.REPLACE_KEY_ALPHA[i], String.valueOf(i));
		}
		return text;
	}

	/** A decrypted text is kept only when it is readable: not empty, no broken UTF-8, no control characters but line breaks and tabs. */
	public static boolean isValidDecrypt(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\uFFFD' || (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t')) {
				return false;
			}
		}
		return true;
	}

	public static void copyToClipboard(Context context, String text) {
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(android.content.ClipData.newPlainText("text", text));
	}

	public static void incPopupViewCount() {
		popupViewCount++;
	}

	public static int getPopupViewCount() {
		return popupViewCount;
	}

	// ================================================================ browser and sharing (issue 7)

	// ================================================================ push and notifications (issue 8)
}
