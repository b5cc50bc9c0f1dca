/*
 * Forwards metadata for one item to the owner's showTrackInfo; on an error only codes -1 and -3
 * keep the message in lastErrorHtml, and other codes fall through the switch without any effect.
 */
package com.melvivan.musikpilihan;

/**
 * <p>Callback receiving the metadata, or an error, for an item.</p>
 *
 */
final class TrackInfoLoadCallback implements MetadataTask.Listener {

    final Audio271590 owner;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio271590 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int httpCode) {
        switch (httpCode) {
            case -3:
            case -1:
                owner.lastErrorHtml = message;
                break;
        }
    }
}
