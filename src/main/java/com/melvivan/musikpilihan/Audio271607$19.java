/*
 * Removes dialog 3 from the Audio271607 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.melvivan.musikpilihan;

import android.widget.Toast;

final class Audio271607$19 implements Runnable {
	
	Audio271607$19(final Audio271607 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio271607 audio;

}
