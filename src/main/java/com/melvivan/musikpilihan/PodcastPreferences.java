package com.melvivan.musikpilihan;

import android.content.Context;

/** The player settings of the screens. */
public class PodcastPreferences
{
	/** No setting chooses another player type, so it is always STREAM. */
	public static PlayerType getPlayerType(Context ctx)
	{
		return PlayerType.STREAM;
	}
}
