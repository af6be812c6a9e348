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

	// ================================================================ launcher, guide, settings (issue 2)

	/** Prefix of the keys of the function row's app slots: FunctionIdx + "901".."909" (+ "_pkgname", "_name"). */
	public static final String FunctionIdx = "function_";
	/** Key under which the search key's code is stored as text ("-991", "-992", "-994"). */
	public static final String SearchKEYTEXT = "search_key_text";
	public static final String ENCODING = "UTF-8";

	private static int skinNum = 0;
	private static boolean updateFunction = false;
	private static boolean requreRestart = false;

	public static void setSkinNum(int skin) {
		skinNum = skin;
	}

	public static int getSkinNum() {
		return skinNum;
	}

	public static void setUpdateFunction(boolean update) {
		updateFunction = update;
	}

	public static void setRequreRestart(boolean restart) {
		requreRestart = restart;
	}

	public static boolean isRequreRestart() {
		return requreRestart;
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

	public static int getUniqueID() {
		return View.generateViewId();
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

	// ================================================================ keyboard (issue 3)

	// ================================================================ server requests (issue 4)

	/**
	 * The plain text of a list request: each parameter as name=value (URL-encoded, in the map's order)
	 * and the columns asked for as columns=a,b,c, joined with '&'. (Written by core to unblock the
	 * shared helpers; the server's developer may replace it.)
	 */
	public static String getEncryptStringFromLinkParams(java.util.HashMap<String, String> params, String[] columns) {
		StringBuilder sb = new StringBuilder();
		try {
			if (params != null) {
				for (java.util.Map.Entry<String, String> e : params.entrySet()) {
					sb.append(e.getKey()).append('=')
							.append(java.net.URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), ENCODING)).append('&');
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		sb.append("columns=").append(columns == null ? "" : TextUtils.join(",", columns));
		return sb.toString();
	}

	// ================================================================ emoticons, curation, app lists (issue 5)

	// ================================================================ encode and decode (issue 6)

	// ================================================================ browser and sharing (issue 7)

	// ================================================================ push and notifications (issue 8)
}
