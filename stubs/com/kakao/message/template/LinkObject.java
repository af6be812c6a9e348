// Stand-in for the Kakao SDK's LinkObject (Kakao Link v2 templates): where a card or button leads.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkObject {
	String webUrl;
	String mobileWebUrl;

	public static Builder newBuilder() {
		return new Builder();
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("web_url", webUrl).put("mobile_web_url", mobileWebUrl);
	}

	public static class Builder {
		private final LinkObject link = new LinkObject();

		public Builder setWebUrl(String url) {
			link.webUrl = url;
			return this;
		}

		public Builder setMobileWebUrl(String url) {
			link.mobileWebUrl = url;
			return this;
		}

		public LinkObject build() {
			return link;
		}
	}
}
