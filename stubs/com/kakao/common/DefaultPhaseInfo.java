// Stand-in for com.kakao.common.DefaultPhaseInfo of the Kakao SDK: the phase the app's settings give.
package com.kakao.common;

import android.content.Context;

public class DefaultPhaseInfo implements PhaseInfo {
	public DefaultPhaseInfo(Context context) {
	}
}
