/*
 * Passes MetadataTask callbacks for a single AudioItem to its Audio271627, forwarding Shoutcast
 * info along with that item.
 */
package com.melvivan.musikpilihan;

final class Audio271627$16 implements MetadataTask.Listener {
	
	Audio271627$16(final Audio271627 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(final String s, final int i) {
		switch (i) {
		default:
			break;
		// Codes -1 and -3 store the text in lastBadHtml; any other code is ignored.
		case -1:
		case -3:
			audio.lastBadHtml = s;
			break;
		}
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo si) {
		Audio271627.access$3100(audio, item, si);
	}
	
	private final Audio271627 audio;
	private final AudioItem item;

}
