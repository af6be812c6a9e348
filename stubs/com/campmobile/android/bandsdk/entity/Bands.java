// Stand-in for the Naver Band SDK's Bands: the user's bands.
package com.campmobile.android.bandsdk.entity;

import java.util.List;

public class Bands {
	private final List<Band> bandList;

	public Bands(List<Band> bandList) {
		this.bandList = bandList;
	}

	public List<Band> getBandList() {
		return bandList;
	}
}
