// Stand-in for the Kakao SDK's KakaoLinkService (Kakao Link v2). sendDefault hands the feed template to
// KakaoTalk by a kakaolink:// intent, or reports failure when KakaoTalk is not installed.
package com.kakao.kakaolink.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.message.template.FeedTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.util.Map;

public class KakaoLinkService {
	public static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
	private static final KakaoLinkService INSTANCE = new KakaoLinkService();

	public static KakaoLinkService getInstance() {
		return INSTANCE;
	}

	public void sendDefault(Context context, FeedTemplate template, Map<String, String> serverCallbackArgs,
			ResponseCallback<KakaoLinkResponse> callback) {
		Uri.Builder uri = Uri.parse("kakaolink://send").buildUpon()
				.appendQueryParameter("appkey", context.getPackageName())
				.appendQueryParameter("template_json", template.toJson());
		if (serverCallbackArgs != null) {
			for (Map.Entry<String, String> arg : serverCallbackArgs.entrySet()) {
				uri.appendQueryParameter(arg.getKey(), arg.getValue());
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(KAKAOTALK_PACKAGE)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Unlike the Kakao SDK, which first checks the template with Kakao's server, this passes
		// the package name as the app key and answers without any network request.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			callback.onFailure(new ErrorResult("KakaoTalk is not installed."));
			return;
		}
		context.startActivity(intent);
		callback.onSuccess(new KakaoLinkResponse());
	}
}
