package com.melvivan.musikpilihan;

/**
 * <p>Runnable to set default track information from an
 * <code>Activity</code> context.</p>
 *
 */
final class TrackInfoDefaultsRunnable implements Runnable {

    final Audio271590 owner;
    final AudioItem item;

    TrackInfoDefaultsRunnable(final Audio271590 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in TrackInfoDialogListener.
        owner.removeDialog(3);

        // Reset the dialog.
        owner.resetTrackInfoDialog();

        // Make sure the current view is the track-information view.
        owner.prepareTrackInfoView();

        // Only the title and description come from the item. The rest are blanked, the same as the
        // null-result case in TrackInfoDialogListener.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoTexts();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
