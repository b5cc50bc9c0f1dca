/*
 * Fills the activity's track-info fields for one item when a lookup returns, then shows dialog 2,
 * after removing dialog 3 and stopping the lookup.
 */
package com.melvivan.musikpilihan;

final class Audio271658$17 implements TrackInfoCallback {
	final /* synthetic */ Audio271658 activity;
	final /* synthetic */ AudioItem item;

	Audio271658$17(final Audio271658 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier item
		// are not carried over into the views.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
