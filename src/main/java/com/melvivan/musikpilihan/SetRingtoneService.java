package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that copies a track to the public Ringtones, Notifications or Alarms folder,
 * registers it with MediaStore and makes it the default sound of that type. Each request ends in
 * one broadcast, RINGTONE_SET or ERROR; on error the default is left as it was.
 */
public class SetRingtoneService
	extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) {
			return;
		}

		final AudioItem item = intent.getParcelableExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER");
		// RingtoneManager's own types: 1 ringtone, 2 notification, 4 alarm.
		final int type = intent.getIntExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", 0);

		String directory;
		if(type == RingtoneManager.TYPE_RINGTONE) {
			directory = Environment.DIRECTORY_RINGTONES;
		}
		else if(type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if(type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		else {
			broadcastError("Unknown ringtone type " + type);
			return;
		}
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError("External storage is not mounted");
			return;
		}

		final String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri soundUri = null;
		File file = null;
		HttpURLConnection connection = null;
		try {
			InputStream in;
			if(item.isAsset()) {
				// The asset path rule of the screens: folder + "/" + uri, or the uri alone.
				in = getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
			}
			else {
				connection = (HttpURLConnection)new URL(item.uri).openConnection();
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
				}
				in = connection.getInputStream();
			}
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// From Android 10 the public folders are written through MediaStore, which
					// takes no file path.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if(soundUri == null) {
						throw new IOException("MediaStore did not take " + name);
					}
					copy(in, getContentResolver().openOutputStream(soundUri));
				}
				else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					file = new File(dir, name);
					// An earlier copy may be the current default, so it is never written over.
					for(int i = 1; file.exists(); i++) {
						file = new File(dir, i + "_" + name);
					}
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					// A row left from an earlier copy to the same path is replaced.
					getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
					soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if(soundUri == null) {
						throw new IOException("MediaStore did not take " + file);
					}
				}
			}
			finally {
				in.close();
			}
			// Throws SecurityException when the WRITE_SETTINGS grant was withdrawn meanwhile.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		}
		catch(IOException | RuntimeException e) {
			// Nothing half-written is left behind.
			if(soundUri != null) {
				getContentResolver().delete(soundUri, null, null);
			}
			if(file != null) {
				file.delete();
			}
			broadcastError("Could not set " + item.uri + ": " + e);
			return;
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.setAction("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(resultIntent);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try {
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
