/*
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info could
 * not be fetched.
 */
package com.melvivan.musikpilihan;

import android.widget.Toast;

final class Audio271658$19 implements Runnable {
	final /* synthetic */ Audio271658 activity;

	Audio271658$19(final Audio271658 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
