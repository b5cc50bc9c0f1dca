/*
 * Metadata listener tied to one Audio271476 screen and one AudioItem; it forwards item details to
 * showTrackInfo and records status text of types -3 and -1 in lastErrorHtml.
 */
package com.melvivan.musikpilihan;

final class Audio271476$16
    implements MetadataTask.Listener
{
	@Override
	public final void onItemDetails(ShoutcastInfo shoutcastInfo)
	{
		audio.showTrackInfo(audioItem, shoutcastInfo);
	}

	@Override
	public final void onStatusMessage(String status, int type)
	{
		switch(type) {
			case -3:
			case -1:
				audio.lastErrorHtml = status;
				break;

			// Other status types are dropped.
			default:
				;
		}
	}

	private final Audio271476 audio;
	private final AudioItem audioItem;

	Audio271476$16(Audio271476 audio, AudioItem audioItem)
	{
	    this.audio     = audio;
		this.audioItem = audioItem;
	}
}
