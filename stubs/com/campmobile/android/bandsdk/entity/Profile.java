// Stand-in for the Naver Band SDK's Profile: the signed-in user.
package com.campmobile.android.bandsdk.entity;

public class Profile {
}
