package com.torrotix.data;

/** What a push message carries: its title, message and action. */
public class QueryParams {
	public final String title;
	public final String message;
	public final String action;

	public QueryParams(String title, String message, String action) {
		this.title = title;
		this.message = message;
		this.action = action;
	}

	@Override
	public String toString() {
		return "QueryParams{title=" + title + ", message=" + message + ", action=" + action + "}";
	}
}
