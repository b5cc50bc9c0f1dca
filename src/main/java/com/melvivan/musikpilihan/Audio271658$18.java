/*
 * Shows track-info dialog 2 for one item using only its title and description, with artist, album,
 * year and shoutcast cleared; the steps match the lookup callback when it gets null info.
 */
package com.melvivan.musikpilihan;

final class Audio271658$18 implements Runnable {
	final /* synthetic */ AudioItem item;
	final /* synthetic */ Audio271658 activity;

	Audio271658$18(final Audio271658 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
