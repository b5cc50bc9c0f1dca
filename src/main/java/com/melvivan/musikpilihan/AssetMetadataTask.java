package com.melvivan.musikpilihan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file, opened by the screen, and closes it. A live-stream
 * listener gets empty status info for the tags read, or error -1.
 */
public class AssetMetadataTask
	extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final MetadataTask.Listener listener;
	private final TrackInfoListener trackInfoListener;

	public AssetMetadataTask(MetadataTask.Listener listener)
	{
		this.listener = listener;
		this.trackInfoListener = null;
	}

	public AssetMetadataTask(TrackInfoListener listener)
	{
		this.listener = null;
		this.trackInfoListener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
				file.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		TrackInfo.report(info, null, listener, trackInfoListener);
	}
}
