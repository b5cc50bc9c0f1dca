/*
 * Shows the track info dialog for one captured item with only its title and description filled.
 * Artist, album, year and Shoutcast text are all set to empty strings.
 */
package com.melvivan.musikpilihan;

    final class Audio271531$18 implements Runnable {
        
        Audio271531$18(Audio271531 outer,
                final AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }
        
        @Override
        public final void run() {
            // 3: fetching dialog, 2: track info dialog
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // All fields are assigned before refreshTrackInfoFields, and showingTrackInfo is set
            // before the dialog is shown.
            outer.refreshTrackInfoFields();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
        
        private final Audio271531 outer;
        private final AudioItem item;
    }
