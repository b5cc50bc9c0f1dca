package com.melvivan.musikpilihan;

/**
 * One entry of the cache: the track's state, whether its file is downloaded, where the file is,
 * and the saved playback position (progress).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	boolean downloaded;
	CacheState state = CacheState.NONE;
	int progress;
	String path = "";

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
