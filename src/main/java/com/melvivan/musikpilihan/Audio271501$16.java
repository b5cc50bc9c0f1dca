/*
 * Passes metadata results for one audio item back to the owning Audio271501. Shoutcast info goes
 * to showTrackInfo together with the item captured at construction.
 */
package com.melvivan.musikpilihan;

    final class Audio271501$16 implements MetadataTask.Listener {
        
        Audio271501$16(Audio271501 outer,
                final AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }
        
        @Override
        public final void onShoutcastInfo(ShoutcastInfo info) {
            outer.showTrackInfo(item, info);
        }
        
        @Override
        public final void onError(String html, int task) {
            switch (task) {
            // Only task codes -3 and -1 store the HTML in lastBadHtml; every other code is
            // ignored.
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
            }
        }
        
        private final Audio271501 outer;
        private final AudioItem item;
    }
