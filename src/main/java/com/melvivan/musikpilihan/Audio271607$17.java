/*
 * Handles a finished track-info lookup for one AudioItem: it removes dialog 3, copies the item's
 * title and description plus the result's artist, album and year into Audio271607's track-info
 * fields, then opens dialog 2.
 */
package com.melvivan.musikpilihan;

final class Audio271607$17 implements TrackInfoListener {
	
	Audio271607$17(final Audio271607 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		audio.removeDialog(3);
		Audio271607.access$5100(audio);
		audio.trackInfoTitle = item.title;
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio271607.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio271607.access$5300(audio);
		audio.showDialog(2);
	}
	
	private final Audio271607 audio;
	private final AudioItem item;

}
