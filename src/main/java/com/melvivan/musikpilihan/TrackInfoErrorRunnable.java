package com.melvivan.musikpilihan;

import android.widget.Toast;

/**
 * <p>Runnable to indicate that a track-info error has occurred from
 * an <code>Activity</code> context.</p>
 *
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio271590 owner;

    TrackInfoErrorRunnable(final Audio271590 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, such as the owner's UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
