package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * IntentService that writes the AudioCacheMap in AUDIO_CACHE to a cache file (FILENAME, in the
 * app's private files) and answers SAVED or ERROR. Per entry: URI, path, downloaded flag, state
 * name and progress, after the number of entries.
 */
public class AudioCacheSaver
	extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.melvivan.musikpilihan.extra.AUDIO_CACHE");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.melvivan.musikpilihan.extra.FILENAME", filename);
		try {
			save(cache, filename);
			reply.setAction("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.SAVED");
		}
		catch (IOException | IllegalArgumentException e) {
			reply.setAction("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}

	private void save(AudioCacheMap cache, String filename) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			synchronized (cache) {
				out.writeInt(cache.items.size());
				for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.path);
					out.writeBoolean(item.downloaded);
					out.writeUTF(item.state.name());
					out.writeInt(item.progress);
				}
			}
		}
		finally {
			out.close();
		}
	}
}
