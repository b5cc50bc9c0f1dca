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

	/**
	 * Hands the tags read, or null, to the listener a tag task was given: a live-stream listener
	 * gets empty status info for tags read, or error -1 with the uri.
	 */
	static void report(TrackInfo info, String uri, MetadataTask.Listener listener, TrackInfoListener trackInfoListener)
	{
		if (trackInfoListener == null) {
			if (info != null) {
				listener.onShoutcastInfo(ShoutcastInfo.empty());
			}
			else {
				listener.onError(uri, -1);
			}
		}
		else if (info != null) {
			trackInfoListener.onTrackInfo(info.title, info.album, info.artist, info.year);
		}
		else {
			trackInfoListener.onTrackInfo(null, null, null, null);
		}
	}
}
