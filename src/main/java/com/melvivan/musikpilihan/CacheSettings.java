package com.melvivan.musikpilihan;

/**
 * Downloading to the cache and deleting from it both write to external storage, so both need it
 * writable.
 */
public class CacheSettings
{
	static boolean canDownload()
	{
		return ExternalStorage.isWritable();
	}
}
