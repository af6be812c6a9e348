/*
 * Stand-in for Firebase's FirebaseInstanceId: holds the push token that Android's push service
 * last handed to FirebaseInstanceIdService (stand-in); null before the first one.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	String token;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return token;
	}
}
