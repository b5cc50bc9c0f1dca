/*
 * Fallback that shows track info for an AudioItem without tags. It follows the same steps as the
 * tag listener, but with artist, album, year and Shoutcast left blank.
 */
package com.melvivan.musikpilihan;

final class Audio271466$18
	implements Runnable
{
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshTrackInfoViews();

		audio.trackInfoTitle    = audioItem.title;
		audio.trackInfoArtist   = "";
		audio.trackInfoAlbum    = "";
		audio.trackInfoYear     = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.updateTrackInfoViews();

		// The flag is set before the dialog opens, matching the order the tag listener uses.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio271466 audio;
	private final AudioItem audioItem;

	Audio271466$18(Audio271466 audio, AudioItem audioItem)
	{
	    this.audio     = audio;
	    this.audioItem = audioItem;
	}

}
