/*
 * Handles a finished track-info lookup for one AudioItem. It clears dialog 3 and the pending
 * lookup, fills the activity's track-info fields from the item and the result, then shows dialog
 * 2.
 */
package com.melvivan.musikpilihan;

final class Audio271487$17 implements TrackInfoListener {
   final Audio271487 activity;
   final AudioItem item;

   Audio271487$17(Audio271487 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio271487.cancelTrackInfoLookup(this.activity);
      Audio271487.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year as empty strings rather than null.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // All fields are set before this call, so the rendered text reflects this item.
      Audio271487.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
