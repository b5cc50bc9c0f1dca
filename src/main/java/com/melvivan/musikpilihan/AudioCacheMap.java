/*
 * Keeps a map from track URI to CacheItem and carries it between components as a Parcelable.
 * AudioCacheLoader fills one through the setters from the cache file, and AudioCacheSaver writes
 * one out while holding its lock. Every public method that reads or writes items is synchronized
 * on the map object, the same lock AudioCacheSaver takes while iterating. Entries keep insertion
 * order, so a parcel or a saved file lists them in the order their URIs were first set.
 */
package com.melvivan.musikpilihan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvivan.musikpilihan.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The working cache: one CacheItem per source URI. A setter called for an unknown URI creates its
 * entry; a getter answers an unknown URI with the defaults of an empty item. The listener is told
 * of state changes and is not parcelled.
 */
public class AudioCacheMap
	implements CacheSession, Parcelable
{
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion-ordered, so writeToParcel and AudioCacheSaver emit entries in the order their URIs
	 * were first added. It is package-private so AudioCacheSaver can iterate it under this
	 * object's lock.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Every setter adds entries through this method: it stores a default item for an unknown URI.
	 * Callers hold the lock, except CREATOR, which works on a map that no other thread can reach
	 * yet.
	 */
	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized void setListener(CacheListener cacheListener)
	{
		listener = cacheListener;
	}

	@Override
	public synchronized CacheItem getItem(String fileName)
	{
		CacheItem item = items.get(fileName);
		// An unknown URI gets a fresh default item that is not stored, so changing it leaves the
		// map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean containsItem(String fileName)
	{
		return items.containsKey(fileName);
	}

	@Override
	public synchronized boolean isCached(String fileName)
	{
		return getItem(fileName).downloaded;
	}

	@Override
	public synchronized CacheState getStatus(String fileName)
	{
		return getItem(fileName).state;
	}

	@Override
	public synchronized void setProgress(String fileName, int progress)
	{
		entry(fileName).progress = progress;
	}

	@Override
	public synchronized void setItem(String fileName, int progress, CacheState status)
	{
		entry(fileName).progress = progress;
		// Progress is written directly, but the state goes through setStatus so the listener hears
		// of a change.
		setStatus(fileName, status);
	}

	@Override
	public synchronized void setStatus(String fileName, CacheState status)
	{
		CacheItem item = entry(fileName);
		// Only a real change reaches the listener: setting the same state twice calls it once. The
		// call happens while the lock is held.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	}

	@Override
	public synchronized String getLocalPath(String fileName)
	{
		return getItem(fileName).path;
	}

	/**
	 * The last segment of the URI.
	 */
	@Override
	public String getDisplayName(String fileName)
	{
		// For a URI whose path is /music/song.mp3 this gives song.mp3. A URI with no path segments
		// gives an empty string.
		String name = Uri.parse(fileName).getLastPathSegment();
		return name != null ? name : "";
	}

	/**
	 * A file in the cache folder, named after the URI's hash and its last segment.
	 */
	@Override
	public String createLocalPath(String uri)
	{
		// The hex hash keeps apart two URIs that share a last segment, and Uri.encode escapes the
		// segment for use in a file name. For example, a hash of 0x1a2b and the segment "my
		// song.mp3" give 1a2b_my%20song.mp3.
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + Uri.encode(getDisplayName(uri))).getPath();
	}

	@Override
	public synchronized void setFilePath(String fileName, String path)
	{
		entry(fileName).path = path;
	}

	@Override
	public synchronized void setDownloaded(String fileName, boolean flag)
	{
		entry(fileName).downloaded = flag;
	}

	/**
	 * The app's own folder on external storage.
	 */
	@Override
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.melvivan.musikpilihan/cache/audio").getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		// Entries are written after the count, in the same field order that CREATOR reads and
		// AudioCacheSaver writes. The listener is not written.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap cache = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = cache.entry(in.readString());
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				// valueOf throws IllegalArgumentException on a state name that CacheState does not
				// have.
				item.state = CacheState.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
