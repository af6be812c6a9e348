/*
 * Keeps login listeners in a static list; FacebookConnector.login reports success or error through
 * it, and each report empties the list before notifying, so a listener hears one result and must
 * register again.
 */
package com.torrotix.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners how a Facebook login ended.
 */
public class SessionEvents {
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	/** Each listener hears one login only. */
	static void onLoginSuccess() {
		for (AuthListener listener : drain()) {
			listener.onAuthSucceed();
		}
	}

	static void onLoginError(String error) {
		for (AuthListener listener : drain()) {
			listener.onAuthFail(error);
		}
	}

	/**
	 * Iterating a copy lets a listener register again from inside its callback, and that listener
	 * waits for the next login.
	 */
	private static List<AuthListener> drain() {
		List<AuthListener> listeners = new ArrayList<AuthListener>(authListeners);
		authListeners.clear();
		return listeners;
	}
}
