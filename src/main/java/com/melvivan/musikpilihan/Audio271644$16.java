/*
 * Passes a metadata file result for one AudioItem to the owner's getTrackInfo; on error codes -3
 * and -1 it keeps the HTML in the owner's lastBadHtml and ignores other codes.
 */
package com.melvivan.musikpilihan;

final class Audio271644$16 implements MetadataLoader.FileCallback {
	final Audio271644 owner;
	final AudioItem audioItem;
	
	Audio271644$16( Audio271644 _owner, AudioItem _audioItem ) {
		owner = _owner;
		audioItem = _audioItem;
	}
	
	@Override
	public final void onFileResult( FileResult result ) {
		owner.getTrackInfo( audioItem, result );
	}
	
	@Override
	public final void onError( final String html, int err ) {
		switch ( err )
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
