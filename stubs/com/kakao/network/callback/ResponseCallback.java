// Stand-in for the Kakao SDK's ResponseCallback (Kakao Link v2): told whether a send was handed on.
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T> {
	public abstract void onFailure(ErrorResult errorResult);

	public abstract void onSuccess(T result);
}
