package com.melvivan.musikpilihan;

import com.melvivan.musikpilihan.CacheItem.CacheState;

/**
 * The calls on a working cache of audio files. Each entry is keyed by the track's source URI, which
 * the parameters call fileName.
 */
public interface CacheSession
{
	/**
	 * Told whenever an entry's state changes.
	 */
	interface CacheListener
	{
		void onStatusChanged(String fileName, CacheState status);
	}

	void setListener(CacheListener cacheListener);

	CacheItem getItem(String fileName);

	boolean containsItem(String fileName);

	boolean isCached(String fileName);

	CacheState getStatus(String fileName);

	void setProgress(String fileName, int progress);

	void setItem(String fileName, int progress, CacheState status);

	void setStatus(String fileName, CacheState status);

	String getLocalPath(String fileName);

	String getDisplayName(String fileName);

	String createLocalPath(String uri);

	void setFilePath(String fileName, String path);

	void setDownloaded(String fileName, boolean flag);

	String getCacheDirectory();
}
