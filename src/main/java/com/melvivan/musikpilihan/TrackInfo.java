package com.melvivan.musikpilihan;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; each is null when the file has none. */
public class TrackInfo
{
	public final String title, artist, album, year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
