/*
 * Passes a resolved AudioResult for one item to the activity's onAudioResolved; on error, only
 * result codes -1 and -3 keep their reason text in lastBadHtml, and other codes are ignored.
 */
package com.melvivan.musikpilihan;

final class Audio271658$16 implements AudioResolver.Listener {
	final /* synthetic */ AudioItem item;
	final /* synthetic */ Audio271658 activity;

	Audio271658$16(final Audio271658 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String reason, final int result) {
		switch (result) {
			case -1:
			case -3: {
				activity.lastBadHtml = reason;
			}
			default: {
			}
		}
	}

	@Override
	public final void onResolved(AudioResult audioResult) {
		activity.onAudioResolved(item, audioResult);
	}
}
