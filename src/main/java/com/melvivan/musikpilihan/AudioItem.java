package com.melvivan.musikpilihan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Items are equal when all their fields are, so an item handed over by
 * the service is found again in a new list built from the same data.
 */
public class AudioItem implements Parcelable
{
	/**
	 * What a track is: a file bundled under the playlist's asset folder, a remote file, or a live
	 * stream. The words of the track-type arrays are these names in lower case.
	 */
	public enum TrackType
	{
		ASSET, REMOTE, STREAM;

		public boolean isLive() { return this == STREAM; }
	}

	public String uri, title, description, album, artist, year;
	public TrackType type;

	public boolean isAsset() { return type == TrackType.ASSET; }

	/** Remote files can be downloaded to the cache; streams never end, so they cannot. */
	public boolean isCacheable() { return type == TrackType.REMOTE; }

	public boolean isRemote() { return type == TrackType.REMOTE || type == TrackType.STREAM; }

	public boolean isSameAs(AudioItem other) { return equals(other); }

	public static boolean areSame(AudioItem a, AudioItem b) { return a == null ? b == null : a.equals(b); }

	/** An item with no fields, equal to no real track. */
	public static AudioItem empty() { return new AudioItem(); }

	private Object[] fields()
	{
		return new Object[] { uri, title, description, album, artist, year, type };
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof AudioItem && Arrays.equals(fields(), ((AudioItem)other).fields());
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(fields());
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type != null ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type != null ? TrackType.valueOf(type) : null;
			return item;
		}

		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
