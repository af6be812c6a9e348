// Stand-in for the Naver Band SDK's ApiSpecificError: an error code the Band API answers with.
package com.campmobile.android.bandsdk.constant;

public class ApiSpecificError {
	private final int errorCode;

	public ApiSpecificError(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
