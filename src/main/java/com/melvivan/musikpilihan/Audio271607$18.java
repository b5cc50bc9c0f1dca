/*
 * Fills the Audio271607 track-info fields with no lookup result: after dialog 3 is removed, only
 * title and description come from the item, artist, album, year and Shoutcast are blanked, and
 * dialog 2 is shown.
 */
package com.melvivan.musikpilihan;

final class Audio271607$18 implements Runnable {
	
	Audio271607$18(final Audio271607 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271607.access$5100(audio);
		Audio271607.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio271607.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio271607 audio;
	private final AudioItem item;

}
