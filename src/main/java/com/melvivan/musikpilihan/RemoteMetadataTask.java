package com.melvivan.musikpilihan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL. A live-stream listener gets empty status info
 * for the tags read, or error -1 with the URL.
 */
public class RemoteMetadataTask
	extends TrackInfoTask<String, TrackInfo>
{
	private final MetadataTask.Listener listener;
	private final TrackInfoListener trackInfoListener;
	private String url;

	public RemoteMetadataTask(MetadataTask.Listener listener)
	{
		this.listener = listener;
		this.trackInfoListener = null;
	}

	public RemoteMetadataTask(TrackInfoListener listener)
	{
		this.listener = null;
		this.trackInfoListener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers reads http(s) URLs; the one without takes local paths only.
			retriever.setDataSource(url, new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		TrackInfo.report(info, url, listener, trackInfoListener);
	}
}
