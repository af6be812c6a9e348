// Stand-in for com.kakao.common.IConfiguration of the Kakao SDK: the app's configuration as the SDK reads it.
package com.kakao.common;

import android.content.Context;

public interface IConfiguration {
	class Factory {
		public static IConfiguration createConfiguration(Context context) {
			return new IConfiguration() {
			};
		}
	}
}
