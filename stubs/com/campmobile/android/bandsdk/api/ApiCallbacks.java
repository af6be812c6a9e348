// Stand-in for the Naver Band SDK's ApiCallbacks: the answer to one Band request.
package com.campmobile.android.bandsdk.api;

import com.android.volley.VolleyError;
import com.campmobile.android.bandsdk.constant.ApiSpecificError;

public abstract class ApiCallbacks<T> {
	public abstract void onResponse(T response);

	public void onError(VolleyError error) {
	}

	public void onApiSpecificResponse(ApiSpecificError error, String message) {
	}

	/** Called last, with whether the request succeeded. */
	public void onPostExecute(boolean isSuccess) {
	}
}
