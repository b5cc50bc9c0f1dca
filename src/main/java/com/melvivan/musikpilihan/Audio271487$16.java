/*
 * Listens for the result of a metadata lookup for one AudioItem. A result goes to the activity's
 * showTrackInfo with the item; a failure may keep the returned HTML.
 */
package com.melvivan.musikpilihan;

final class Audio271487$16 implements MetadataTask.Listener {
   final Audio271487 activity;
   final AudioItem item;

   Audio271487$16(Audio271487 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onFailure(String html, int code) {
      // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
         break;
      default:
         break;
      }
   }
}
