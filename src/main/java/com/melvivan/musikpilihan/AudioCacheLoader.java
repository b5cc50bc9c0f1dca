package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.Intent;

import com.melvivan.musikpilihan.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache file (FILENAME, in the app's private files, as AudioCacheSaver
 * writes it) into a new AudioCacheMap and answers LOADED with the map in AUDIO_CACHE, or ERROR. A
 * file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader
	extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.melvivan.musikpilihan.extra.FILENAME", filename);
		try {
			reply.putExtra("com.melvivan.musikpilihan.extra.AUDIO_CACHE", load(filename));
			reply.setAction("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.LOADED");
		}
		catch (IOException | IllegalArgumentException e) {
			reply.setAction("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}

	private AudioCacheMap load(String filename) throws IOException
	{
		AudioCacheMap cache = new AudioCacheMap();
		DataInputStream in;
		try {
			in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
		}
		catch (FileNotFoundException e) {
			return cache;
		}
		try {
			for (int n = in.readInt(); n > 0; n--) {
				String uri = in.readUTF();
				cache.setFilePath(uri, in.readUTF());
				cache.setDownloaded(uri, in.readBoolean());
				CacheState state = CacheState.valueOf(in.readUTF());
				cache.setItem(uri, in.readInt(), state);
			}
		}
		finally {
			in.close();
		}
		return cache;
	}
}
