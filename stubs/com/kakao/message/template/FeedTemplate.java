// Stand-in for the Kakao SDK's FeedTemplate (Kakao Link v2 templates): a card with buttons, sent as JSON.
package com.kakao.message.template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FeedTemplate {
	final ContentObject content;
	final List<ButtonObject> buttons = new ArrayList<ButtonObject>();

	private FeedTemplate(ContentObject content) {
		this.content = content;
	}

	public static Builder newBuilder(ContentObject content) {
		return new Builder(new FeedTemplate(content));
	}

	public String toJson() {
		try {
			JSONArray buttonArray = new JSONArray();
			for (ButtonObject button : buttons) {
				buttonArray.put(button.toJson());
			}
			return new JSONObject().put("object_type", "feed").put("content", content.toJson())
					.put("buttons", buttonArray).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Builder {
		private final FeedTemplate template;

		Builder(FeedTemplate template) {
			this.template = template;
		}

		public Builder addButton(ButtonObject button) {
			template.buttons.add(button);
			return this;
		}

		public FeedTemplate build() {
			return template;
		}
	}
}
