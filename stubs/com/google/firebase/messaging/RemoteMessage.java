/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data map and its optional
 * notification payload (title, body), as FirebaseMessagingService (stand-in) hands them on.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;
	private final Notification notification;

	RemoteMessage(Map<String, String> data, Notification notification) {
		this.data = data;
		this.notification = notification;
	}

	/** The push as the intent's extras carry it: string extras are the data, "notification" the payload. */
	static RemoteMessage fromExtras(Bundle extras) {
		Map<String, String> data = new HashMap<String, String>();
		Notification notification = null;
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof Bundle && "notification".equals(key)) {
					Bundle n = (Bundle) value;
					notification = new Notification(n.getString("title"), n.getString("body"));
				} else if (value instanceof String) {
					data.put(key, (String) value);
				}
			}
		}
		return new RemoteMessage(data, notification);
	}

	public Map<String, String> getData() {
		return data;
	}

	/** The notification payload, or null for a data-only push. */
	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}

	/** An upstream message; its address and id would be read by the push server, which is not rebuilt. */
	public static class Builder {
		private Map<String, String> data = new HashMap<String, String>();

		public Builder(String to) {
		}

		public Builder setMessageId(String messageId) {
			return this;
		}

		public Builder setData(Map<String, String> data) {
			this.data = new HashMap<String, String>(data);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(data, null);
		}
	}
}
