// Stand-in for the Naver Band SDK's LoginCallbacks: the outcome of a Band login.
package com.campmobile.android.bandsdk.api;

import com.android.volley.VolleyError;

public interface LoginCallbacks<T> {
	void onResponse(T response);

	void onError(VolleyError error);

	void onCancel();
}
