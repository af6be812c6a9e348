package com.torrotix.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * KakaoTalk's link: tells whether an installed app opens kakaolink:// URIs.
 */
public class KakaoLink {
	private static final String KAKAOLINK_URI = "kakaolink://send";

	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(KAKAOLINK_URI)).resolveActivity(context.getPackageManager()) != null;
	}
}
