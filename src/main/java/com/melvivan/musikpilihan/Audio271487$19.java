/*
 * Ends a track-info request by removing dialog 3 and telling the user, in a long toast, that no
 * information could be obtained.
 */
package com.melvivan.musikpilihan;

import android.widget.Toast;

final class Audio271487$19 implements Runnable {
   final Audio271487 activity;

   Audio271487$19(Audio271487 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
