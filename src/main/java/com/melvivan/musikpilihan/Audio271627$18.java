/*
 * Shows dialog 2 for an AudioItem when no track-info result exists: dialog 3 is removed, title and
 * description come from the item, and artist, album, year and Shoutcast are set to empty strings.
 */
package com.melvivan.musikpilihan;

final class Audio271627$18 implements Runnable {
	
	Audio271627$18(final Audio271627 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271627.access$5100(audio);
		Audio271627.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio271627.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio271627 audio;
	private final AudioItem item;

}
