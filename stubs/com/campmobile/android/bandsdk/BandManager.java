// Stand-in for the Naver Band SDK's BandManager. The Band app on the device stands for the Band service:
// a login reports the user signed in; the profile answers while the Band app is installed; the band list
// holds the one entry that is the Band app itself (key: its package, name: its label); writePost hands
// the post to the Band app by an ACTION_SEND intent, or reports an error when the app is not installed.
package com.campmobile.android.bandsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.campmobile.android.bandsdk.api.ApiCallbacks;
import com.campmobile.android.bandsdk.api.LoginCallbacks;
import com.campmobile.android.bandsdk.entity.AccessToken;
import com.campmobile.android.bandsdk.entity.Band;
import com.campmobile.android.bandsdk.entity.Bands;
import com.campmobile.android.bandsdk.entity.Profile;

import java.util.ArrayList;
import java.util.List;

public class BandManager {
	public static final String BAND_PACKAGE = "com.nhn.android.band";
	private Context context;

	public void init(Context context, String clientId, String clientSecret, boolean debug) {
		this.context = context.getApplicationContext();
	}

	private ApplicationInfo bandApp() {
		try {
			return context.getPackageManager().getApplicationInfo(BAND_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public void getProfile(ApiCallbacks<Profile> callbacks) {
		boolean installed = bandApp() != null;
		if (installed) {
			callbacks.onResponse(new Profile());
		} else {
			callbacks.onError(new VolleyError("Band is not installed."));
		}
		callbacks.onPostExecute(installed);
	}

	public void getBands(ApiCallbacks<Bands> callbacks) {
		List<Band> bands = new ArrayList<Band>();
		ApplicationInfo app = bandApp();
		if (app != null) {
			bands.add(new Band(BAND_PACKAGE, String.valueOf(context.getPackageManager().getApplicationLabel(app)), null, false));
		}
		callbacks.onResponse(new Bands(bands));
		callbacks.onPostExecute(true);
	}

	public void login(Activity activity, LoginCallbacks<AccessToken> callbacks) {
		callbacks.onResponse(new AccessToken());
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, LoginCallbacks callbacks) {
	}

	public void writePost(String bandKey, String body, String imageUrl, String subTitle, String subText,
			String linkButtonText, String androidCustomUrl, String iosCustomUrl, ApiCallbacks<Void> callbacks) {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { subTitle, body, subText, linkButtonText }) {
			if (!TextUtils.isEmpty(part)) {
				text.append(text.length() > 0 ? "\n" : "").append(part);
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(bandKey).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, subTitle).putExtra(Intent.EXTRA_TEXT, text.toString())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!TextUtils.isEmpty(imageUrl)) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
		}
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			callbacks.onError(new VolleyError("Band is not installed."));
			callbacks.onPostExecute(false);
			return;
		}
		context.startActivity(intent);
		callbacks.onResponse(null);
		callbacks.onPostExecute(true);
	}
}
