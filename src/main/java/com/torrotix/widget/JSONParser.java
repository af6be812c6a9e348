package com.torrotix.widget;

import android.content.Context;

import com.torrotix.R;
import com.torrotix.network.SecureNetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Reads the server's JSON replies: a tag names either one object (e.g. "Result": {ret, mesg}) or an
 * array of such objects (e.g. "List": [...]).
 */
public class JSONParser {
	private static final String TAG = "JSONParser";
	Context mContext;
	boolean mFlag;

	public JSONParser(Context context, boolean flag) {
		mContext = context;
		mFlag = flag;
	}

	/** The values of keys in the index-th object under tag, or null when the reply doesn't hold them. */
	public HashMap<String, String> getJSONResult(String tag, String json, int index, String[] keys) {
		String[][] rows = parse(json, tag, keys);
		if (rows == null || rows.length <= index) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], rows[index][i]);
		}
		return map;
	}

	/**
	 * Sends the encoded parameter to url_domain + path (encrypted as SecureNetworkUtil does it, with
	 * parameter appended as is) and returns the reply's rows under tag, one column per name in columns;
	 * null when the request or the reply fails. Runs on the caller's thread.
	 */
	public static String[][] getJSONData(Context context, String path, String tag, String[] columns,
			String encodedParam, String parameter, boolean flag) {
		try {
			String url = SecureNetworkUtil.getURLwithParams(context,
					context.getString(R.string.url_domain) + path, 0, encodedParam, parameter);
			return parse(readText(url), tag, columns);
		} catch (Exception e) {
			myLog.e(TAG, "getJSONData " + path + ": " + e);
			return null;
		}
	}

	/** The body of a GET of url, read as UTF-8. */
	public static String readText(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(3000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	static String[][] parse(String json, String tag, String[] columns) {
		try {
			Object node = new JSONObject(json).get(tag);
			JSONArray array;
			if (node instanceof JSONArray) {
				array = (JSONArray) node;
			} else {
				array = new JSONArray().put(node);
			}
			String[][] rows = new String[array.length()][columns.length];
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				for (int j = 0; j < columns.length; j++) {
					rows[i][j] = item.optString(columns[j], null);
				}
			}
			return rows;
		} catch (JSONException e) {
			myLog.e(TAG, "parse " + tag + ": " + e);
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}
}
