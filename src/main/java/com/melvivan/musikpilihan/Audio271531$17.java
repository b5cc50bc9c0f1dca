/*
 * Fills the owning Audio271531's track-info fields from a TrackInfo result and then shows the
 * track info dialog. Title and description always come from the captured item. Artist, album and
 * year come from the result, or become empty strings when the result is null.
 */
package com.melvivan.musikpilihan;

    final class Audio271531$17 implements TrackInfoListener {
        
        Audio271531$17(Audio271531 outer,
                final AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // 3: fetching dialog, 2: track info dialog
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The Shoutcast text is always cleared here, since this path carries TrackInfo data
            // and no Shoutcast data.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoFields();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
        
        private final Audio271531 outer;
        private final AudioItem item;
    }
