package com.melvivan.musikpilihan;

/**
 * How the screens ask the service to play. Every screen sends ordinal 0 as the PLAYER_TYPE extra, so
 * STREAM comes first.
 */
public enum PlayerType
{
	STREAM
}
