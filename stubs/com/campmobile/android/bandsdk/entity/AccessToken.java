// Stand-in for the Naver Band SDK's AccessToken: the signed-in user's token.
package com.campmobile.android.bandsdk.entity;

public class AccessToken {
}
