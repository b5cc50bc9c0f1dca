package com.melvivan.musikpilihan;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: signatures of playlist.md §1; the playlist issue writes the behaviour.
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		ASSET, REMOTE, STREAM;

		public boolean isLive() { return this == STREAM; }
	}

	public String uri, title, description, album, artist, year;
	public TrackType type;

	public boolean isAsset() { return type == TrackType.ASSET; }
	public boolean isCacheable() { return false; }
	public boolean isRemote() { return false; }
	public boolean isSameAs(AudioItem other) { return false; }
	public static boolean areSame(AudioItem a, AudioItem b) { return false; }
	public static AudioItem empty() { return new AudioItem(); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) { }

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
