package com.torrotix.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Connects the share screen to the Facebook app: login, session, and the post on the wall, which is
 * handed to the Facebook app by an ACTION_SEND intent.
 */
public class FacebookConnector {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	private final Activity activity;
	private final Context context;
	private final Facebook facebook = new Facebook();

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.activity = activity;
		this.context = context;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/** The Facebook app on the device holds the user's sign-in, so a login succeeds while it is installed. */
	public void login() {
		if (new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE).setType("text/plain")
				.resolveActivity(context.getPackageManager()) == null) {
			SessionEvents.onLoginError("Facebook is not installed.");
			return;
		}
		facebook.sessionValid = true;
		SessionEvents.onLoginSuccess();
	}

	public void postMessageOnWall(String url, String title, String body, String imgUrl) {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { title, body, url }) {
			if (!TextUtils.isEmpty(part) && !"null".equals(part)) {
				text.append(text.length() > 0 ? "\n" : "").append(part);
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, text.toString());
		if (!TextUtils.isEmpty(imgUrl)) {
			intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(imgUrl));
		}
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			throw new ActivityNotFoundException("Facebook is not installed.");
		}
		activity.startActivity(intent);
	}

	/** The session of the signed-in user. */
	public static class Facebook {
		boolean sessionValid;

		public boolean isSessionValid() {
			return sessionValid;
		}

		public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		}

		public void logout(Context context) throws java.net.MalformedURLException, java.io.IOException {
			sessionValid = false;
		}
	}
}
