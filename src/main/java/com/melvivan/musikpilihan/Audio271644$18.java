/*
 * Fills the owner's track-info fields for one AudioItem with only its title and description,
 * blanks artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.melvivan.musikpilihan;

final class Audio271644$18 implements Runnable {
	final Audio271644 owner;
	final AudioItem audioItem;
	
	Audio271644$18( Audio271644 _owner, AudioItem _audioItem ) {
		owner = _owner;
		audioItem = _audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog( 3 );
		owner.cleanupTrackInfoDialog();
		owner.showActions();
		
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.displayTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
