/*
 * Shows the track-info dialog for one AudioItem when no lookup result is available. Only the
 * item's title and description are filled in.
 */
package com.melvivan.musikpilihan;

final class Audio271487$18 implements Runnable {
   final Audio271487 activity;
   final AudioItem item;

   Audio271487$18(Audio271487 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio271487.cancelTrackInfoLookup(this.activity);
      Audio271487.prepareTrackInfoDialog(this.activity);
      // Artist, album, year and Shoutcast fields are blanked so values from an earlier track do
      // not carry over.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio271487.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
