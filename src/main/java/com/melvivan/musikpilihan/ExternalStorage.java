package com.melvivan.musikpilihan;

import android.os.Environment;

/**
 * The state of the external storage that holds the cached audio files.
 */
public class ExternalStorage
{
	static boolean isReadable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	static boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
