package com.melvivan.musikpilihan;

/**
 * Formats the player's positions and durations.
 */
final class TimeFormat
{
	/**
	 * Milliseconds as m:ss, e.g. 65000 as "1:05"; an hour or more stays in minutes ("75:00").
	 * Negative values show as "0:00".
	 */
	static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
