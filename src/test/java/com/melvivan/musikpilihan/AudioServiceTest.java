/*
 * Runs AudioService with Robolectric's ShadowMediaPlayer and the ScreenRunner.Host shadow, and
 * checks broadcasts and getters after play, pause, stop, next, previous, seek and errors.
 * bindAndHandOver registers media for two remote WAVs and the bundled asset, binds the service
 * with a START intent, and hands it a three-track list (asset, one, two) with autoplay off. send
 * calls onStartCommand directly and idle moves the main looper's clock forward. Both return the
 * broadcasts made since the last call as one string, so each assertion fixes their exact order.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Drives the service as a screen does: bind with START, hand over the list, send the action intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRunner.Host.class)
public class AudioServiceTest
{
	/**
	 * No server runs here: ShadowMediaPlayer answers these URIs from the media info registered for
	 * them.
	 */
	private static final String MUSIC = "http://127.0.0.1:18089/music/";
	private static final String EXTRA = "com.melvivan.musikpilihan.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAndHandOver() throws IOException
	{
		// The shadow's service list is static, so it is emptied before each test.
		ScreenRunner.Host.services.clear();
		// Every track lasts 1 s and is prepared 100 ms after prepareAsync, as the device reports.
		for (String name : new String[] {"one", "two"})
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC + name + ".wav"), new MediaInfo(1000, 100));
		}
		// The bundled asset is known by its offset in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// With the transform above, this asset's key becomes "asset@" plus its offset, and it
		// matches the data source the service sets from the same descriptor.
		AssetFileDescriptor asset = app.getAssets().openFd("Audio271466/morning_song.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
			asset.getLength()), new MediaInfo(1000, 100));
		asset.close();
		Intent start = new Intent("com.melvivan.musikpilihan.audio.action.START", null, app, AudioService.class);
		// Player type 0 shows up as the ":0" after the state in each STATE_CHANGED string.
		start.putExtra(EXTRA + "PLAYER_TYPE", 0);
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, start).create().get()
			.onBind(start)).serviceRef.get();
		playlist = list(new String[] {"asset", "remote", "remote"}, "morning_song.wav", MUSIC + "one.wav", MUSIC + "two.wav");
		service.setPlaylist(playlist);
		// Set along with autoplay off so that nothing plays until a PLAY action arrives.
		service.startIndex = 0;
		service.setAutoPlay(false);
	}

	@After
	public void resetDescriptorNames()
	{
		DataSource.reset();
	}

	private static Playlist list(String[] types, String... files)
	{
		// The list's folder, Audio271466, decides where asset tracks are looked up; the titles
		// Zero, One and Two become the now-playing text.
		return new Playlist.PlaylistExpander("Audio271466/playlist_test", null)
			.expand(files, new String[] {"Zero", "One", "Two"}, new String[] {"", "", ""}, types).build();
	}

	/** startService with one of the service's actions, then the broadcasts it sent. */
	private String send(String action, int index)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves TRACK_INDEX out, as pause, stop, next and previous are sent.
		if (index >= 0)
		{
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		}
		// Called directly, so the service handles the intent at once and its broadcasts are
		// already recorded when broadcasts() reads them.
		service.onStartCommand(intent, 0, 1);
		return broadcasts();
	}

	private String idle(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return broadcasts();
	}

	/** The broadcasts sent since the last call, with their extras. */
	private String broadcasts()
	{
		StringBuilder text = new StringBuilder();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			text.append(' ').append(intent.getAction().replace("com.melvivan.musikpilihan.broadcast.", ""));
			// Extras are appended in this fixed key order, so "Preparing:0" means state Preparing
			// and then player type 0.
			for (String key : new String[] {"STATE", "PLAYER_TYPE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
			{
				if (intent.hasExtra(EXTRA + key))
				{
					text.append(':').append(intent.getExtras().get(EXTRA + key));
				}
			}
		}
		// Cleared so that the next call reports only new broadcasts.
		shadowOf(app).clearBroadcastIntents();
		return text.toString().trim();
	}

	@Test
	public void playsTheChosenTrack()
	{
		// Track 1 starts preparing, and its duration is -1 until the media info's 100 ms
		// preparation has passed.
		assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing:0 NOW_PLAYING_TEXT_CHANGED:One",
			send(service.getPlayAction(), 1));
		assertTrue(service.isPreparing());
		assertEquals(-1, service.getDuration());
		assertEquals("STATE_CHANGED:Playing:0", idle(100));
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertEquals(1000, service.getDuration());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals("One", service.getNowPlayingText());

		// The bundled asset from the list's folder.
		send(service.getPlayAction(), 0);
		assertEquals("STATE_CHANGED:Playing:0", idle(100));
		assertFalse(service.isStreaming());
	}

	@Test
	public void pausesAndResumes()
	{
		// Prepared at 100 ms, then 300 ms of play by 400 ms; paused for 500 ms with no progress;
		// resumed for 200 ms, giving 300 + 200 = 500.
		send(service.getPlayAction(), 0);
		idle(400);
		assertEquals("STATE_CHANGED:Paused:0", send(service.getPauseAction(), -1));
		idle(500);
		assertEquals(300, service.getPosition());
		assertEquals("STATE_CHANGED:Playing:0", send(service.getPlayAction(), 0));
		idle(200);
		assertEquals(500, service.getPosition());
	}

	@Test
	public void stops()
	{
		send(service.getPlayAction(), 0);
		idle(100);
		// Stop clears the track, so position and duration read -1 and the text falls back to the
		// no_track string.
		assertEquals("STATE_CHANGED:Stopped:0", send(service.getStopAction(), -1));
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertNull(service.getCurrentItem());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void movesToNextAndPreviousAndOnAtTheEndOfATrack()
	{
		send(service.getPlayAction(), 1);
		// From track 1, next moves to 2 (Two) and previous moves back to 1 (One), each preparing
		// anew.
		assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing:0 NOW_PLAYING_TEXT_CHANGED:Two",
			send(service.getNextAction(), -1));
		assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing:0 NOW_PLAYING_TEXT_CHANGED:One",
			send(service.getPreviousAction(), -1));

		// Repeat off: on to the next track, and stop after the last.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Track 1 is prepared at 100 ms and ends at 1100 ms, so repeat off moves on to track 2.
		idle(1100);
		assertEquals(2, playlist.getCurrentIndex());
		// Track 2 plays from 100 ms to 1100 ms; since it is the last one, repeat off stops.
		assertEquals("STATE_CHANGED:Playing:0 STATE_CHANGED:Stopped:0", idle(1100));

		// One track: the same track again.
		send(service.getPlayAction(), 2);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, the end of track 2 prepares track 2 again instead of stopping.
		assertEquals("STATE_CHANGED:Playing:0 TRACK_CHANGED STATE_CHANGED:Preparing:0 NOW_PLAYING_TEXT_CHANGED:Two",
			idle(1100));

		// All tracks: from the last back to the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of the last track wraps to index 0.
		idle(1100);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void seeks()
	{
		send(service.getPlayAction(), 0);
		idle(100);
		service.seekTo(600);
		// The position broadcast only comes when the looper runs, even with no time passing.
		assertEquals("POSITION_CHANGED:600", idle(0));
		assertEquals(600, service.getPosition());
	}

	@Test
	public void reportsASourceThatCannotBePlayed()
	{
		// Setting this source throws, while broken.wav prepares and then fails 200 ms into
		// playback with error 1 and extra -1004.
		ShadowMediaPlayer.addException(DataSource.toDataSource(MUSIC + "gone.wav"), new IOException("Not found"));
		MediaInfo broken = new MediaInfo(1000, 100);
		broken.scheduleErrorAtOffset(200, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC + "broken.wav"), broken);
		service.setPlaylist(list(new String[] {"asset", "remote", "remote"}, "missing.wav", MUSIC + "gone.wav", MUSIC + "broken.wav"));

		// The asset is looked up as Audio271466/missing.wav, which the app does not bundle.
		assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing:0 NOW_PLAYING_TEXT_CHANGED:Zero STATE_CHANGED:Stopped:0"
			+ " ERROR:java.io.FileNotFoundException: Audio271466/missing.wav", send(service.getPlayAction(), 0));
		assertTrue(service.isStopped());
		// Only the end is checked, since the leading broadcasts are the same as for track 0.
		assertTrue(send(service.getPlayAction(), 1).endsWith("STATE_CHANGED:Stopped:0 ERROR:java.io.IOException: Not found"));
		send(service.getPlayAction(), 2);
		// Prepared at 100 ms, playing at 200 ms of position by 300 ms, then the scheduled error
		// stops it.
		assertEquals("STATE_CHANGED:Playing:0 STATE_CHANGED:Stopped:0 ERROR:MediaPlayer error 1 (-1004)", idle(300));
	}
}
