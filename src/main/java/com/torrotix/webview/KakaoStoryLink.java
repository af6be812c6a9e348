package com.torrotix.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

/**
 * KakaoStory's link: posts text with link info through a storylink://posting URI, or hands an image
 * to the KakaoStory app.
 */
public class KakaoStoryLink {
	private static final String STORYLINK_URI = "storylink://posting";
	private static final String KAKAOSTORY_PACKAGE = "com.kakao.story";

	private final Context context;

	private KakaoStoryLink(Context context) {
		this.context = context;
	}

	public static KakaoStoryLink getLink(Context context) {
		return new KakaoStoryLink(context);
	}

	public boolean isAvailableIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(STORYLINK_URI)).resolveActivity(context.getPackageManager()) != null;
	}

	/** urlInfoAndroid's values are Strings or String arrays; they go into the urlinfo JSON. */
	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName,
			String encoding, Map<String, Object> urlInfoAndroid) {
		try {
			JSONObject urlInfo = new JSONObject();
			for (Map.Entry<String, Object> entry : urlInfoAndroid.entrySet()) {
				Object value = entry.getValue();
				urlInfo.put(entry.getKey(), value instanceof String[] ? new JSONArray(value) : value);
			}
			String uri = STORYLINK_URI + "?post=" + URLEncoder.encode(post, encoding)
					+ "&appid=" + URLEncoder.encode(appId, encoding)
					+ "&appver=" + URLEncoder.encode(appVer, encoding)
					+ "&apiver=1.0"
					+ "&appname=" + URLEncoder.encode(appName, encoding)
					+ "&urlinfo=" + URLEncoder.encode(urlInfo.toString(), encoding);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openStoryLinkImageApp(Activity activity, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(KAKAOSTORY_PACKAGE).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		activity.startActivity(intent);
	}
}
