/*
 * Fills the owner's track-info fields from a loaded TrackInfo and from the item, removes dialog 3
 * and shows dialog 2.
 */
package com.melvivan.musikpilihan;

/**
 * <p>Class for responding to (successful) loading of track info.</p>
 *
 */
final class TrackInfoDialogListener implements TrackInfoListener {

    final Audio271590 owner;
    final AudioItem item;

    TrackInfoDialogListener(final Audio271590 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        owner.removeDialog(3);

        // Reset the dialog.
        owner.resetTrackInfoDialog();
        owner.prepareTrackInfoView();

        owner.trackInfoTitle = item.title;
        // With a null result the dialog still opens, with artist, album and year blanked so values
        // from an earlier track do not remain; title and description always come from the item.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoTexts();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
