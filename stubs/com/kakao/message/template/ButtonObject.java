// Stand-in for the Kakao SDK's ButtonObject (Kakao Link v2 templates): a titled button under a card.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonObject {
	final String title;
	final LinkObject link;

	public ButtonObject(String title, LinkObject link) {
		this.title = title;
		this.link = link;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("title", title).put("link", link.toJson());
	}
}
