/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melvivan.musikpilihan;

import android.widget.Toast;

final class Audio271644$19 implements Runnable {
	final Audio271644 owner;
	
	Audio271644$19( Audio271644 _owner ) { owner = _owner; }
	
	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
