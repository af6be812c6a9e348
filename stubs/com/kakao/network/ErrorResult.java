// Stand-in for the Kakao SDK's ErrorResult (Kakao Link v2): the reason a send failed.
package com.kakao.network;

public class ErrorResult {
	private final String errorMessage;

	public ErrorResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
