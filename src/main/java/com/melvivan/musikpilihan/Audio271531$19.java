/*
 * Closes the fetching dialog on the owning Audio271531 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.melvivan.musikpilihan;

import android.widget.Toast;

    final class Audio271531$19 implements Runnable {
        
        Audio271531$19(Audio271531 outer) {
            this.outer = outer;
        }
        
        @Override
        public final void run() {
            // 3: fetching dialog
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
        
        private final Audio271531 outer;
    }
