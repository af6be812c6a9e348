// Stand-in for the Naver Band SDK's BandManagerFactory: hands out the one BandManager.
package com.campmobile.android.bandsdk;

public class BandManagerFactory {
	private static final BandManager SINGLETON = new BandManager();

	public static BandManager getSingleton() {
		return SINGLETON;
	}
}
