// Stand-in for the Naver Band SDK's Band: one band the user can post to.
package com.campmobile.android.bandsdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Band implements Parcelable {
	private final String bandKey;
	private final String name;
	private final String coverImageUrl;
	private final boolean guildBand;

	public Band(String bandKey, String name, String coverImageUrl, boolean guildBand) {
		this.bandKey = bandKey;
		this.name = name;
		this.coverImageUrl = coverImageUrl;
		this.guildBand = guildBand;
	}

	public String getBandKey() {
		return bandKey;
	}

	public String getName() {
		return name;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public boolean isGuildBand() {
		return guildBand;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(bandKey);
		out.writeString(name);
		out.writeString(coverImageUrl);
		out.writeInt(guildBand ? 1 : 0);
	}

	public static final Creator<Band> CREATOR = new Creator<Band>() {
		@Override
		public Band createFromParcel(Parcel in) {
			return new Band(in.readString(), in.readString(), in.readString(), in.readInt() == 1);
		}

		@Override
		public Band[] newArray(int size) {
			return new Band[size];
		}
	};
}
