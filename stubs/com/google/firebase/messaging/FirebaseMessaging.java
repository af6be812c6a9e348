/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (upstream messages from the device to
 * the push server). The push server is not rebuilt here, so a message sent goes nowhere.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public void send(RemoteMessage message) {
	}
}
