package com.torrotix;

import android.accounts.Account;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.myLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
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

	/** Prefix of the keys of the function row's app slots: FunctionIdx + "901".."909" (+ "_pkgname", "_name"). */
	public static final String FunctionIdx = "function_";
	/** Key under which the search key's code is stored as text ("-991", "-992", "-994"). */
	public static final String SearchKEYTEXT = "search_key_text";
	public static final String ENCODING = "UTF-8";

	/** The skin chosen last (0..13); the keyboard reads it through isChangeSkin. */
	public static void setSkinNum(int skin) {
		mSkinNum = skin;
	}

	/** The app row or the added button changed; the keyboard reads it through isUpdateFunction. */
	public static void setUpdateFunction(boolean update) {
		mUpdateFunction = update;
	}

	/** Settings were saved; the keyboard reads it through isRequreRestart. */
	public static void setRequreRestart(boolean restart) {
		mRequreRestart = restart;
	}

	/** True once this app's input method is enabled in the system's settings. */
	public static boolean isUsingCustomInputMethod(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
			if (info.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/** True when this app's input method is the one chosen as default. */
	public static boolean isDefaultInputMethod(Context context) {
		String id = Secure.getString(context.getContentResolver(), Secure.DEFAULT_INPUT_METHOD);
		return id != null && id.startsWith(context.getPackageName() + "/");
	}

	public static void setSMSPreference(Context context, String value) {
		saveSharedPreferences("sms_preference", true, value, context);
	}

	/** The id kept for this device; on the first call fallback is kept and returned. */
	public static String getDefaultUUID(Context context, String fallback) {
		String uuid = getSharedPreferencesString("device_uuid", context);
		if (TextUtils.isEmpty(uuid)) {
			uuid = fallback;
			saveSharedPreferences("device_uuid", true, uuid, context);
		}
		return uuid;
	}

	public static String getVersionInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The line's phone number, or "" when it can't be read. */
	public static String getPhoneNumber(Context context) {
		try {
			String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** The first address of this device that isn't the loopback's, IPv4 or IPv6; "" when none. */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						String host = addr.getHostAddress();
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			// no interfaces to read
		}
		return "";
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** url with the registration's parameters (e-mail#device id#language#version), encrypted. */
	public static String addRegisterParams(Context context, String url) throws Exception {
		String params = getAccountEmailAddress(context) + "#" + getIMEI(context) + "#"
				+ getLanguageCode(context) + "#" + getVersionInfo(context);
		return SecureNetworkUtil.getURLwithParams(context, url, 0, getBase64encode(params));
	}

	public static boolean checkInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A confirm / cancel dialog: handler hears what 0 on confirm, what 1 on cancel. */
	public static void DialogConfirm(Context context, String message, final Handler handler) {
		final CustomAlertDialog dialog = new CustomAlertDialog(context);
		dialog.setCustomAlertDialog(message,
				new String[] { context.getString(R.string.btn_ok), context.getString(R.string.btn_cancel) },
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						handler.sendEmptyMessage(0);
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						handler.sendEmptyMessage(1);
					}
				});
		dialog.show();
	}

	/** Shows the server's message on the activity's UI thread; with isJoin its OK also closes the activity. */
	public static void showServerMgsDialogOnUI(final Activity activity, final String message, final boolean isJoin) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final CustomAlertDialog dialog = new CustomAlertDialog(activity);
				dialog.setCustomAlertDialog(message, new String[] { activity.getString(R.string.btn_ok) },
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								if (isJoin) {
									activity.finish();
								}
							}
						});
				dialog.show();
			}
		});
	}

	/** A time in ms since 1970, given as text, as a date ("yyyy.MM.dd", with the time too when withTime); "" if it isn't one. */
	public static String getDateOfTimestamp(String timestamp, boolean withTime) {
		try {
			return new SimpleDateFormat(withTime ? "yyyy.MM.dd HH:mm" : "yyyy.MM.dd", Locale.getDefault())
					.format(new Date(Long.parseLong(timestamp.trim())));
		} catch (Exception e) {
			return "";
		}
	}

	public static int getColor(Context context, int colorId) {
		return context.getResources().getColor(colorId);
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	public static Bitmap byteArrayToBitmap(byte[] bytes) {
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static boolean isNumeric(String text) {
		return text != null && text.matches("-?\\d+(\\.\\d+)?");
	}

	/** A view id above 0x00FFFFFF, where View.generateViewId and PopupTextService.generateViewId never reach. */
	public static int getUniqueID() {
		return 0x01000000 + View.generateViewId();
	}

	/** Makes dir and an empty ".nomedia" in it, so that galleries skip the files saved there. */
	public static void makeNoMedia(String dir) {
		File folder = new File(dir);
		folder.mkdirs();
		try {
			new File(folder, ".nomedia").createNewFile();
		} catch (IOException e) {
			myLog.e("Common", "makeNoMedia " + dir + ": " + e);
		}
	}

	/** Cheonjiin keys: [0] the key's code, then the letters that pressing it again cycles through. */
	public static final int[][] HANGUL_CHONJIIN = {
			{ 'r', 'z', 'r' }, { 's', 'f' }, { 'e', 'x', 'e' }, { 'q', 'v', 'q' }, { 't', 'g', 't' }, { 'd', 'a' }, { 'w', 'c', 'w' } };
	/** Shift state of each entry of HANGUL_CHONJIIN (1: shifted, as ㄲ from 'r'). */
	public static final int[][] HANGUL_CHONJIIN_ATTR = {
			{ 0, 0, 1 }, { 0, 0 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0 }, { 0, 0, 1 } };
	/** Cheonjiin vowel strokes: {letter, shift, vowel or dot before, key}; the letter replaces the vowel before. */
	public static final int[][] HANGUL_CHONJIIN_RESULT = {
			{ 'k', 0, 'ㅣ', 0x318D }, { 'i', 0, 'ㅏ', 0x318D }, { 'n', 0, 'ㅡ', 0x318D }, { 'b', 0, 'ㅜ', 0x318D },
			{ 'k', 0, 'ㅚ', 0x318D }, { 'j', 0, 0x318D, 'l' }, { 'u', 0, 0x11A2, 'l' }, { 'h', 0, 0x318D, 'm' },
			{ 'y', 0, 0x11A2, 'm' }, { 'o', 0, 'ㅏ', 'l' }, { 'o', 1, 'ㅑ', 'l' }, { 'p', 0, 'ㅓ', 'l' },
			{ 'p', 1, 'ㅕ', 'l' }, { 'o', 0, 'ㅘ', 'l' }, { 'ㅝ', 0, 'ㅠ', 'l' }, { 'ㅞ', 0, 'ㅝ', 'l' } };
	/** The last keys typed on Cheonjiin, the newest at the end. */
	public static int[] HANGUL_CHONJIIN_BUFFERS = new int[4];
	/** Row of HANGUL_CHONJIIN_RESULT that the next Cheonjiin key applies, or -1. */
	public static int HANGUL_CHONJIIN_REPLACE_IDX = -1;
	public static final int HanDot = 0x318D, HanDoubleDot = 0x11A2;

	public static final char[] CHO = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };
	public static final char[] JUN = { 'ㅏ', 'ㅐ', 'ㅑ', 'ㅒ', 'ㅓ', 'ㅔ', 'ㅕ', 'ㅖ', 'ㅗ', 'ㅘ', 'ㅙ', 'ㅚ', 'ㅛ', 'ㅜ', 'ㅝ', 'ㅞ', 'ㅟ', 'ㅠ', 'ㅡ', 'ㅢ', 'ㅣ' };
	public static final char[] JON = { ' ', 'ㄱ', 'ㄲ', 'ㄳ', 'ㄴ', 'ㄵ', 'ㄶ', 'ㄷ', 'ㄹ', 'ㄺ', 'ㄻ', 'ㄼ', 'ㄽ', 'ㄾ', 'ㄿ', 'ㅀ', 'ㅁ', 'ㅂ', 'ㅄ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	/** Per skin: colours of [0] icon-key background, [1] keyboard, [2] label, [11] popup characters. */
	public static final int[][] KeyButtonSkinBG = {
			skin(R.color.skin0_key, R.color.skin0_board, R.color.skin0_label, R.color.skin0_popup),
			skin(R.color.skin1_key, R.color.skin1_board, R.color.skin1_label, R.color.skin1_popup),
			skin(R.color.skin2_key, R.color.skin2_board, R.color.skin2_label, R.color.skin2_popup),
			skin(R.color.skin3_key, R.color.skin3_board, R.color.skin3_label, R.color.skin3_popup),
			skin(R.color.skin4_key, R.color.skin4_board, R.color.skin4_label, R.color.skin4_popup),
			skin(R.color.skin5_key, R.color.skin5_board, R.color.skin5_label, R.color.skin5_popup),
			skin(R.color.skin6_key, R.color.skin6_board, R.color.skin6_label, R.color.skin6_popup),
			skin(R.color.skin7_key, R.color.skin7_board, R.color.skin7_label, R.color.skin7_popup),
			skin(R.color.skin8_key, R.color.skin8_board, R.color.skin8_label, R.color.skin8_popup),
			skin(R.color.skin9_key, R.color.skin9_board, R.color.skin9_label, R.color.skin9_popup),
			skin(R.color.skin10_key, R.color.skin10_board, R.color.skin10_label, R.color.skin10_popup),
			skin(R.color.skin11_key, R.color.skin11_board, R.color.skin11_label, R.color.skin11_popup),
			skin(R.color.skin12_key, R.color.skin12_board, R.color.skin12_label, R.color.skin12_popup),
			skin(R.color.skin13_key, R.color.skin13_board, R.color.skin13_label, R.color.skin13_popup) };

	private static int[] skin(int key, int board, int label, int popup) {
		return new int[] { key, board, label, key, key, key, key, key, key, key, key, popup };
	}

	/** Label sizes in dp per skin; bfontsize is the one in use (portrait or landscape). */
	public static final float[] bfontsize_port = { 20, 20, 20, 20, 20, 20, 20, 20, 20, 22, 22, 20, 20, 20 };
	public static final float[] bfontsize_land = { 17, 17, 17, 17, 17, 17, 17, 17, 17, 18, 18, 17, 17, 17 };
	public static float[] bfontsize = bfontsize_port;
	public static final float[] sfontsize = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 10, 10, 10 };
	public static final float[] specYpadding = { 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 2, 2, 2 };
	/** Where popup characters are drawn: 0 bottom centre, 1 top left, 2 top right. */
	public static final int[] specposition = { 0, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2, 0, 0, 1 };
	public static final int[] SMILE_LONG_KEY_ICON_RESID = new int[14];
	public static final int[] SPEC_LONG_KEY_ICON_RESID = new int[14];
	static {
		java.util.Arrays.fill(SMILE_LONG_KEY_ICON_RESID, R.drawable.key_more_smile);
		java.util.Arrays.fill(SPEC_LONG_KEY_ICON_RESID, R.drawable.key_more_spec);
	}

	/** Extra height of the 12-key layouts per key size, and of the number pad. */
	public static final int[] CHEONJIIN_HEIGHT = { 0, 0, 0, 0 };
	public static final int NUMBER_ADDHEIGHT = 0;

	/** The added button's code per key_addbutton: none, '?', '@'. */
	public static final int[] ADDBUTTON = { -998, '?', '@' };

	/** Search engines (the values stored under SearchKEYTEXT) and their icons. */
	public static final int[] SearchIconsCode = { -991, -992, -994 };
	public static final int[] SearchIconsDrawable = { R.drawable.search_engine_ko, R.drawable.search_engine_other, R.drawable.search_engine_zh };
	public static final int[] SearchIconsDrawableBG = { 0, 0, 0 };
	/** Icon height as a share of the key height; [0] the search key, [17] the app row. */
	public static float[] SearchIconsRatio = { 0.7f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f };

	/** Icons of the app row -901..-910: the app in each slot, the app picker for an empty one, the encoder last. */
	public static java.util.List<android.graphics.drawable.Drawable> FunctionIcon = new java.util.ArrayList<android.graphics.drawable.Drawable>();

	public static void getFunctionIcons(Context context) {
		java.util.List<android.graphics.drawable.Drawable> icons = new java.util.ArrayList<android.graphics.drawable.Drawable>();
		for (int i = 1; i <= 10; i++) {
			android.graphics.drawable.Drawable icon = null;
			String pkg = getSharedPreferencesString(FunctionIdx + (900 + i) + "_pkgname", context);
			if (i < 10 && !android.text.TextUtils.isEmpty(pkg)) {
				try {
					icon = context.getPackageManager().getApplicationIcon(pkg);
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
					icon = null;
				}
			}
			if (icon == null) {
				icon = context.getResources().getDrawable(i < 10 ? R.drawable.function_empty : R.drawable.function_encode, null);
			}
			icons.add(icon);
		}
		FunctionIcon = icons;
		mUpdateFunction = false;
	}

	static final String[] SPACE_LABELS = { "단모음", "두벌식", "세벌식", "천지인", "나랏글", "베가", "English" };

	/** Labels the space key with the Korean keyboard that is chosen (none on symbols and numbers). */
	public static void getKeyboarSkinPreset(Context context, android.inputmethodservice.Keyboard.Key space, int skin, int hanKb, boolean special, boolean shift, boolean number) {
		if (space == null) {
			return;
		}
		space.label = (special || number || hanKb < 0 || hanKb >= SPACE_LABELS.length) ? " " : SPACE_LABELS[hanKb];
	}

	static int mSkinNum = -1;
	static boolean mUpdateFunction = false, mRequreRestart = false, mSearchIcon = false, mPreviewFlag = false, mResetKeyPosition = false;

	/** True when the skin chosen last (setSkinNum) is not the one drawn. */
	public static boolean isChangeSkin(int skin) {
		return mSkinNum != skin;
	}

	public static boolean isUpdateFunction() {
		return mUpdateFunction;
	}

	/** True when settings were saved since the keyboard built its layouts. */
	public static boolean isRequreRestart() {
		return mRequreRestart;
	}

	public static boolean isUpdateSearchIcon() {
		return mSearchIcon;
	}

	public static void setSearchIcon(boolean flag) {
		mSearchIcon = flag;
	}

	public static void setPreviewFlag(boolean flag) {
		mPreviewFlag = flag;
	}

	public static boolean getPreviewFlag() {
		return mPreviewFlag;
	}

	public static void setResetKeyPosition(boolean flag) {
		mResetKeyPosition = flag;
	}

	/**
	 * The plaintext that SecureNetworkUtil encrypts into enc: the parameters, then the columns asked for,
	 * as a URL query string, e.g. "ts=0&email=a%40b.c&cols=num%2Ccat".
	 */
	public static String getEncryptStringFromLinkParams(java.util.HashMap<String, String> params, String[] columns) {
		StringBuilder sb = new StringBuilder();
		try {
			if (params != null) {
				for (java.util.Map.Entry<String, String> e : params.entrySet()) {
					sb.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(java.net.URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8")).append('&');
				}
			}
			sb.append("cols=").append(columns == null ? "" : java.net.URLEncoder.encode(String.join(",", columns), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		return sb.toString();
	}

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

	/** Added to a push's kid for the "KID" that ADView cancels; 0 keeps it the notification's own id. */
	public static final long NOTIFICATION_ID = 0;

	/**
	 * Posts a notification that opens intent when tapped. With a target of Android 8 (26) or more it goes
	 * to the message channel, which is created first; below that, as older Android posts it.
	 */
	public static void showNotification(Context context, int id, String title, String msg, android.content.Intent intent) {
		if (android.os.Build.VERSION.SDK_INT >= 26 && context.getApplicationInfo().targetSdkVersion >= 26) {
			com.torrotix.notification.MyNotificationManager.createChannel(context);
			com.torrotix.notification.MyNotificationManager.sendNotification(context, id,
					com.torrotix.notification.MyNotificationManager.Channel.MESSAGE, title, msg, intent);
		} else {
			com.torrotix.notification.MyNotificationManager.sendNotificationOlder(context, id, title, msg, intent);
		}
	}

	/** The device id as a query fragment for the app's pages: "enc=" its encryption with key 0, "&no=0"; "" on failure. */
	public static String getEncIMEI(Context context) {
		try {
			return "enc=" + com.torrotix.network.SecureNetworkUtil.getEncString(0, getIMEI(context)) + "&no=0";
		} catch (Exception e) {
			return "";
		}
	}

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
