package com.melvivan.musikpilihan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/** The first row Robolectric's MediaStore gives out. */
	private static final Uri ROW = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
	/**
	 * A prior default written into Settings before a failing call, so the test can tell an
	 * untouched default from one the service replaced.
	 */
	private static final String OLD = "content://media/internal/audio/media/7";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance for each test, so every test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * Kept in a field so tearDown can stop the server even when an assertion fails partway
	 * through.
	 */
	private StandInServer server;

	@Before
	public void setUp()
	{
		// Every test starts mounted, so only storageNotMounted, which overrides this, reaches the
		// unmounted path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's ParcelFileDescriptor cannot close on Java 17 without --add-opens java.io,
		// so what the service writes into the new row lands here.
		shadowOf(app.getContentResolver()).registerOutputStream(ROW, written);
	}

	@After
	public void tearDown()
	{
		if (server != null) {
			server.stop();
		}
	}

	/** Sends the intent the screens send and returns the action of the broadcast that answers. */
	private String set(AudioItem.TrackType type, String uri, String folder, int ringtoneType)
	{
		AudioItem item = new AudioItem();
		item.type = type;
		item.uri = uri;
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		// handleIntent runs the service's work on the test thread, so its broadcast is already
		// recorded when the next line reads it.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast counts, because the recorded list also keeps those from earlier
		// calls in the same test. If no broadcast was sent, get(-1) throws and the test fails.
		return sent.get(sent.size() - 1).getAction();
	}

	/** The new default is the row holding the track's bytes, flagged for its type and in its folder. */
	private void assertDefault(int type, byte[] audio, String flag, String folder)
	{
		assertEquals(ROW, RingtoneManager.getActualDefaultRingtoneUri(app, type));
		assertArrayEquals(audio, written.toByteArray());
		try (Cursor row = app.getContentResolver().query(ROW, new String[] { flag, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
			row.moveToFirst();
			assertEquals(1, row.getInt(0));
			// Strips every slash, so a stored path with a separator at either end still equals the
			// bare directory constant.
			assertEquals(folder, row.getString(1).replace("/", ""));
		}
	}

	@Test
	public void assetAsRingtone() throws Exception
	{
		assertEquals("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET",
			set(AudioItem.TrackType.ASSET, "morning_song.wav", "Audio271466", RingtoneManager.TYPE_RINGTONE));
		// The asset path is the folder and uri joined, here Audio271466/morning_song.wav.
		assertDefault(RingtoneManager.TYPE_RINGTONE, app.getAssets().open("Audio271466/morning_song.wav").readAllBytes(),
			MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
	}

	@Test
	public void remoteFileAsNotification() throws Exception
	{
		// Started before set, because the service fetches the url inside handleIntent.
		server = new StandInServer(Paths.get("stubs/www").toAbsolutePath()).start();
		assertEquals("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET",
			set(AudioItem.TrackType.REMOTE, "http://127.0.0.1:18089/music/city_lights.wav", "Audio271476", RingtoneManager.TYPE_NOTIFICATION));
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Files.readAllBytes(Paths.get("stubs/www/music/city_lights.wav")),
			MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
	}

	/** Without a folder the asset path is the uri alone. */
	@Test
	public void assetAsAlarm() throws Exception
	{
		// The folder is empty and the uri already carries its folder, yet the row must still land
		// in the alarms directory.
		assertEquals("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET",
			set(AudioItem.TrackType.ASSET, "Audio271487/golden_hour.wav", "", RingtoneManager.TYPE_ALARM));
		assertDefault(RingtoneManager.TYPE_ALARM, app.getAssets().open("Audio271487/golden_hour.wav").readAllBytes(),
			MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
	}

	@Test
	public void storageNotMounted()
	{
		// Seeds a ringtone default that a failed call must leave in place.
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, OLD);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("com.melvivan.musikpilihan.SetRingtoneService.ERROR",
			set(AudioItem.TrackType.ASSET, "morning_song.wav", "Audio271466", RingtoneManager.TYPE_RINGTONE));
		assertEquals(Uri.parse(OLD), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/** A missing remote file and a server that is down. */
	@Test
	public void remoteFileNotFetched() throws Exception
	{
		server = new StandInServer(Paths.get("stubs/www").toAbsolutePath()).start();
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, OLD);
		assertEquals("com.melvivan.musikpilihan.SetRingtoneService.ERROR",
			set(AudioItem.TrackType.REMOTE, "http://127.0.0.1:18089/music/missing.wav", "Audio271476", RingtoneManager.TYPE_NOTIFICATION));
		// Same url that succeeds in remoteFileAsNotification, so only the stopped server differs;
		// nulling the field keeps tearDown from stopping it a second time.
		server.stop();
		server = null;
		assertEquals("com.melvivan.musikpilihan.SetRingtoneService.ERROR",
			set(AudioItem.TrackType.REMOTE, "http://127.0.0.1:18089/music/city_lights.wav", "Audio271476", RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(Uri.parse(OLD), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
