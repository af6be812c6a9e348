// Stand-in for com.kakao.common.PhaseInfo of the Kakao SDK: which service phase the SDK talks to.
package com.kakao.common;

public interface PhaseInfo {
}
