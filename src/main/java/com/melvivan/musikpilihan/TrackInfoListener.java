package com.melvivan.musikpilihan;

/** Receives the tags a tag task read, once, on the main thread; all null when it could read none. */
public interface TrackInfoListener
{
	void onTrackInfo(String title, String album, String artist, String year);
}
