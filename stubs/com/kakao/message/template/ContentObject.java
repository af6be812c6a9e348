// Stand-in for the Kakao SDK's ContentObject (Kakao Link v2 templates): a feed card's title, image and text.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentObject {
	final String title;
	final String imageUrl;
	final LinkObject link;
	String description;

	private ContentObject(String title, String imageUrl, LinkObject link) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.link = link;
	}

	public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
		return new Builder(new ContentObject(title, imageUrl, link));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("title", title).put("image_url", imageUrl).put("description", description)
				.put("link", link.toJson());
	}

	public static class Builder {
		private final ContentObject content;

		Builder(ContentObject content) {
			this.content = content;
		}

		public Builder setDescrption(String description) {
			content.description = description;
			return this;
		}

		public ContentObject build() {
			return content;
		}
	}
}
