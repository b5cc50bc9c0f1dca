package com.melvivan.musikpilihan;

/**
 * The status of a SHOUTcast v1 server as its 7.html page gives it: one line of
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

	/** status 0 is offline; bitrate is in kbit/s. */
	public final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	private ShoutcastInfo(int[] values, String songTitle)
	{
		currentListeners = values[0];
		status = values[1];
		peakListeners = values[2];
		maxListeners = values[3];
		uniqueListeners = values[4];
		bitrate = values[5];
		this.songTitle = songTitle;
	}

	/** Never null; "" when the server names no song. */
	public String getSongTitle()
	{
		return songTitle;
	}

	/** No status data; the screens tell it apart by reference, so it is always the same instance. */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/**
	 * The status line of a 7.html page, or null when the page holds none. The song title is all
	 * that follows the sixth comma, commas included.
	 */
	public static ShoutcastInfo parse(String html)
	{
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(values, fields.length > 6 ? fields[6].trim() : "");
	}
}
