package com.torrotix;

import android.app.Activity;
import android.app.Application;

import com.torrotix.data.QueryParams;

/** The application: holds the activity in front and the last push's parameters. */
public class App extends Application {
	private static Activity sActivity;
	private static QueryParams sQueryParams;

	public static void setActivity(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}

	public static void setQueryParams(QueryParams params) {
		sQueryParams = params;
	}

	public static QueryParams getQueryParams() {
		return sQueryParams;
	}
}
