/*
 * Handles loaded tags for one AudioItem. It closes dialog 3, resets and refreshes the screen's
 * track-info views, fills the track fields from the item and the tags, then updates the views and
 * opens dialog 2.
 */
package com.melvivan.musikpilihan;

final class Audio271476$17
	implements TrackInfoListener
{
	@Override
	public final void onTagsLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshTrackInfoViews();

		audio.trackInfoTitle = audioItem.title;
		// Without tags, artist, album and year are blank, so the dialog shows just the title and
		// description.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum  = trackInfo.album;
			audio.trackInfoYear   = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast    = "";
		audio.trackInfoDescription = audioItem.description;

		// Called once all fields are set and before showDialog, so the dialog opens with fresh
		// values.
		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio271476 audio;
	private final AudioItem audioItem;

	Audio271476$17(Audio271476 audio, AudioItem audioItem)
	{
	    this.audio     = audio;
		this.audioItem = audioItem;
	}
}
