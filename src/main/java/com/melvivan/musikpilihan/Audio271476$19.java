/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Audio271476 instance as the Context.
 */
package com.melvivan.musikpilihan;

import android.widget.Toast;

final class Audio271476$19
	implements Runnable
{
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio271476 audio;

	Audio271476$19(Audio271476 audio)
	{
		this.audio = audio;
	}

}
