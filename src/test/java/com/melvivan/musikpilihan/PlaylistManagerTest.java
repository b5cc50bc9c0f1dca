/*
 * Runs the same save, load, expand and cancel checks on each of the ten Audio<n>_PlaylistManager
 * IntentServices named in SCREENS, found by reflection. Their static members, such as
 * setCurrentPlaylist, getCurrentPlaylist and getStatus, are reached through call. Each request
 * goes straight to onHandleIntent, so the job finishes on the calling thread and its broadcasts
 * can be read back as "ACTION STATUS" strings. Expansion fetches the remote playlist from
 * Audio271466's arrays, either from a StandInServer over stubs/www or from a bare socket that
 * holds the fetch open while CANCEL arrives.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The jobs of the ten playlist managers, each started with the intents their screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * One entry per manager class; each is turned into the name Audio<n>_PlaylistManager.
	 */
	private static final String[] SCREENS = { "271466", "271476", "271487", "271501", "271531", "271590", "271607", "271627", "271644", "271658" };
	private static final String EXTRA = "com.melvivan.musikpilihan.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@After
	public void stopServer()
	{
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * asSubclass throws if the class found is not an IntentService.
	 */
	private static Class<? extends IntentService> manager(String n) throws ClassNotFoundException
	{
		return Class.forName("com.melvivan.musikpilihan.Audio" + n + "_PlaylistManager").asSubclass(IntentService.class);
	}

	/** Calls one of the manager's static methods. */
	private static Object call(String n, String name, Object... args) throws Exception
	{
		// Takes the first declared method with this name and does not pick among overloads, so the
		// arguments must fit that one.
		for (Method method : manager(n).getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				// The receiver is null, so only static methods can be called this way.
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static String file(String n)
	{
		return "Audio" + n + "_playlist.json";
	}

	private Intent request(String n, String action) throws ClassNotFoundException
	{
		return new Intent("com.melvivan.musikpilihan.Audio" + n + ".PlaylistManager.action." + action, null, app, manager(n));
	}

	private Intent load(String n, String filename) throws ClassNotFoundException
	{
		// A maximum age of 86400000 ms, which is 24 hours; a saved timestamp older than that loads
		// as STALE.
		return request(n, "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
	}

	/**
	 * The EXPAND request a screen sends after registering an empty list with its id. All ten get
	 * the arrays of Audio271466, whose list holds the remote playlist.
	 */
	private Intent expand(String n) throws Exception
	{
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		// The part of the id before the slash becomes the list's folder, which the expand test
		// asserts as "Audio" + n.
		builder.id = "Audio" + n + "/playlist_754665_591227_" + n;
		call(n, "setCurrentPlaylist", builder.build());
		return request(n, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio271466_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio271466_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio271466_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio271466_track_types)
			.putExtra(EXTRA + "FILENAME", file(n)).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Hands the request to the manager as its worker thread does. */
	private static void handle(IntentService manager, Intent request)
	{
		// Called by reflection because onHandleIntent is protected; it runs on the calling thread.
		ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
	}

	/** Runs the request on a new manager and returns the broadcasts it sends, as "ACTION STATUS". */
	private List<String> run(Intent request, IntentService manager) throws ClassNotFoundException
	{
		shadowOf(app).clearBroadcastIntents();
		// A fresh manager unless one is passed in; the cancel test passes the same one, so its
		// cancelled state carries over to later requests.
		handle(manager != null ? manager : Robolectric.buildIntentService(
			Class.forName(request.getComponent().getClassName()).asSubclass(IntentService.class), request).create().get(), request);
		return broadcasts();
	}

	private List<String> run(Intent request) throws ClassNotFoundException
	{
		return run(request, null);
	}

	private List<String> broadcasts()
	{
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Everything up to the last dot is dropped, so an ERROR action with status
			// ERROR_LOADING reads "ERROR ERROR_LOADING".
			sent.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
		}
		return sent;
	}

	@Test
	public void saveThenLoad() throws Exception
	{
		for (String n : SCREENS) {
			Playlist list = new Playlist.PlaylistExpander("Audio" + n + "/p", null).expand(new String[] { "a.wav", "http://127.0.0.1/b.wav" },
				new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "asset", "remote" }).build();
			call(n, "setCurrentPlaylist", list);
			assertEquals(n, Arrays.asList("PLAYLIST_SAVED"), run(request(n, "SAVE").putExtra(EXTRA + "FILENAME", file(n))));

			// Cleared so that only the LOAD can restore the list, which must match the saved one
			// in both its fields and its tracks.
			call(n, "setCurrentPlaylist", (Object)null);
			assertEquals(n, Arrays.asList("PLAYLIST_LOADED"), run(load(n, file(n))));
			Playlist loaded = (Playlist)call(n, "getCurrentPlaylist");
			assertTrue(n, loaded.matches(list) && loaded.hasSameTracks(list));
			assertEquals(n, PlaylistStatus.FRESH, call(n, "getStatus", app));
		}
	}

	@Test
	public void loadStaleMissingOrUnnamed() throws Exception
	{
		for (String n : SCREENS) {
			try (OutputStream out = app.openFileOutput(file(n), 0)) {
				// A timestamp of 1000 ms is far older than the 24 hour limit, so this file is
				// reported STALE.
				out.write("{\"timestamp\":1000,\"playlist\":{\"tracks\":[]}}".getBytes("UTF-8"));
			}
			assertEquals(n, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(n, file(n))));
			app.deleteFile(file(n));
			assertEquals(n, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(n, file(n))));
			// An empty file name is an error and not a missing file, and getStatus then reports
			// ERROR_LOADING.
			assertEquals(n, Arrays.asList("ERROR ERROR_LOADING"), run(load(n, "")));
			assertEquals(n, PlaylistStatus.ERROR_LOADING, call(n, "getStatus", app));
		}
	}

	@Test
	public void expandAndSaveWithTheServerUpThenDown() throws Exception
	{
		List<String> types = Arrays.asList(app.getResources().getStringArray(R.array.Audio271466_track_types));
		// Each remote playlist gives way to its two entries.
		int tracks = types.size() + Collections.frequency(types, "playlist");
		server = new StandInServer(Paths.get("stubs/www").toAbsolutePath()).start();
		for (String n : SCREENS) {
			assertEquals(n, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(n)));
			Playlist expanded = (Playlist)call(n, "getCurrentPlaylist");
			assertEquals(n, "Audio" + n, expanded.folder);
			assertEquals(n, tracks, expanded.size());
			// The playlist's own URL no longer appears, because its entries have taken its place.
			assertEquals(-1, expanded.indexOf("http://127.0.0.1:18089/playlist.m3u"));
			AudioItem entry = expanded.getItem(expanded.indexOf("http://127.0.0.1:18089/music/soft_pages.wav"));
			assertEquals("Soft Pages", entry.title);
			assertTrue(entry.isCacheable());
			assertTrue(n, new File(app.getFilesDir(), file(n)).exists());
		}
		// With the server down, every screen's expansion ends in ERROR_EXPANDING.
		server.stop();
		server = null;
		for (String n : SCREENS) {
			assertEquals(n, Arrays.asList("ERROR ERROR_EXPANDING"), run(expand(n)));
		}
	}

	/**
	 * CANCEL arrives while the remote playlist is being fetched; a later LOAD and EXPAND are
	 * cancelled too, each reported once.
	 */
	@Test
	public void cancelDuringExpandAndLoad() throws Exception
	{
		try (ServerSocket hanging = new ServerSocket()) {
			// Reuse lets the port be bound right after the StandInServer from an earlier test has
			// closed it.
			hanging.setReuseAddress(true);
			hanging.bind(new InetSocketAddress("127.0.0.1", StandInServer.PORT));
			// Bounds accept at 20 s, so the test fails instead of hanging if the expander never
			// connects.
			hanging.setSoTimeout(20000);
			for (String n : SCREENS) {
				Intent request = expand(n);
				IntentService manager = Robolectric.buildIntentService(manager(n), request).create().get();
				shadowOf(app).clearBroadcastIntents();
				// The request runs on a thread of its own, as on the service's worker thread.
				Thread worker = new Thread(() -> handle(manager, request));
				worker.start();
				// Once accepted, the expander is blocked on its fetch, and that is when CANCEL has
				// to arrive.
				try (Socket fetch = hanging.accept()) {
					// Delivered on this thread while the worker is still blocked, with start id 2.
					manager.onStartCommand(request(n, "CANCEL"), 0, 2);
					// A valid one-entry M3U follows the cancel, so the expansion would succeed if
					// the cancel were not honoured.
					fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\nhttp://127.0.0.1/x.wav\n".getBytes("UTF-8"));
					// Waits for the expander to hang up, so the port is free again at once.
					fetch.setSoTimeout(20000);
					while (fetch.getInputStream().read() != -1) {
					}
				}
				worker.join();
				assertEquals(n, Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
				// Although SAVE_AFTER_EXPANDING is set, the cancelled expansion saves no file.
				assertFalse(n, new File(app.getFilesDir(), file(n)).exists());

				// The same manager is reused, so the LOAD and EXPAND that follow run after the
				// cancel.
				assertEquals(n, Arrays.asList("ERROR CANCELLED_LOADING"), run(load(n, file(n)), manager));
				assertEquals(n, PlaylistStatus.CANCELLED_LOADING, call(n, "getStatus", app));
				assertEquals(n, Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expand(n), manager));
				assertEquals(n, PlaylistStatus.CANCELLED_EXPANDING, call(n, "getStatus", app));
			}
		}
	}
}
