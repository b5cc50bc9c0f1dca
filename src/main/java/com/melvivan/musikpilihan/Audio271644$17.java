/*
 * When track info arrives for one AudioItem, fills the owner's track-info fields and swaps dialog
 * 3 for dialog 2. Artist, album and year come from the tag, or are empty strings when the tag is
 * null; title and description come from the item, and the shoutcast field is always blank.
 */
package com.melvivan.musikpilihan;

final class Audio271644$17 implements TrackInfoCallback {
	final Audio271644 owner;
	final AudioItem audioItem;
	
	Audio271644$17( Audio271644 _owner, AudioItem _audioItem ) {
		owner = _owner;
		audioItem = _audioItem;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo tag ) {
		owner.removeDialog( 3 );
		owner.cleanupTrackInfoDialog();
		
		owner.trackInfoTitle = audioItem.title;
		if ( tag != null ) {
			owner.trackInfoArtist = tag.artist;
			owner.trackInfoAlbum = tag.album;
			owner.trackInfoYear = tag.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.displayTrackInfo();
		owner.showingTrackInfo = true;
		owner.showActions();
		owner.showDialog( 2 );
	}
}
