// Stand-in for the Kakao SDK's KakaoLinkResponse (Kakao Link v2): the reply to a send handed to KakaoTalk.
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
