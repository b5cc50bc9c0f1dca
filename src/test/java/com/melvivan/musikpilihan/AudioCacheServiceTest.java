/*
 * Runs AudioCacheService end to end against a local StandInServer that serves a copied WAV file
 * and an HTML page from a temporary folder. setUp starts the server, registers one receiver that
 * records every cache and downloader broadcast in heard, and creates the service under test. Each
 * test starts the service with command intents and then calls await. await pumps runStarted and
 * the main looper until the wanted broadcast arrives, and the test then checks the cache's item
 * states, paths and files.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.melvivan.musikpilihan.CacheItem.CacheState;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * Drives AudioCacheService with the screens' intents and calls. Services it starts run here, each
 * with the intent passed through a Parcel as the system would; broadcasts arrive as the main looper
 * idles.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * The package prefix shared by every action and extra name built below.
	 */
	private static final String X = "com.melvivan.musikpilihan.";
	/**
	 * TRACK points at the WAV that setUp copies under music/ in the served folder.
	 */
	private static final String TRACK = "http://127.0.0.1:" + StandInServer.PORT + "/music/city_lights.wav";

	/**
	 * Its root is the directory StandInServer serves, so each test gets fresh files.
	 */
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by component class name, so each start of a service reaches one controller and one
	 * instance, and the cache's controller is registered in setUp before any intent is sent.
	 */
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	/**
	 * Broadcasts in the order they arrived; await removes each match together with all that came
	 * before it.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same stubs file is read again when the downloaded copy is compared byte for byte.
		Files.copy(Paths.get("stubs/www/music/city_lights.wav"), www.newFolder("music").toPath().resolve("city_lights.wav"));
		// An HTML body served at page.html, used to check that a non-audio answer is refused.
		Files.write(www.newFile("page.html").toPath(), "<html></html>".getBytes());
		server = new StandInServer(www.getRoot().toPath()).start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		filter.addAction(X + "FileDownloader.broadcast.DOWNLOADING");
		filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
		// An intent's categories must all appear in the filter, so broadcasts that carry the
		// default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
		}, filter);
		// Only created, not started: runStarted later hands the started intents to this same
		// instance through the map.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		cache = controller.get();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Runs the services started so far, the way the system hands them their intents. */
	@SuppressWarnings("unchecked")
	private void runStarted() throws Exception
	{
		// Loops until no started service is left, so starts made while handling an intent are
		// delivered in the same call.
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// A round trip through a Parcel, so only extras that survive parcelling reach the
			// service, as when the system delivers them.
			Parcel parcel = Parcel.obtain();
			next.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent intent = Intent.CREATOR.createFromParcel(parcel);
			// Without this class loader, extras holding app classes could not be read back from
			// the rebuilt intent.
			intent.setExtrasClassLoader(getClass().getClassLoader());
			String name = intent.getComponent().getClassName();
			// A component seen for the first time gets its own controller, which is created once
			// and reused for later starts.
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			}
			// Flags 0 and start id 1 on every delivery.
			services.get(name).withIntent(intent).startCommand(0, 1);
		}
	}

	/** Waits (bounded) for a broadcast, then forgets it and those heard before it. */
	private Intent await(String action) throws Exception
	{
		// At most 1000 rounds of about 10 ms each, so a broadcast that never comes fails the test
		// after roughly ten seconds and does not hang it.
		for (int i = 0; i < 1000; i++) {
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			for (int n = 0; n < heard.size(); n++) {
				Intent intent = heard.get(n);
				if (intent.getAction().equals(X + action)) {
					// Clearing through the match lets two broadcasts with the same action be
					// awaited one after the other, as the two DOWNLOADING progress checks do.
					heard.subList(0, n + 1).clear();
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action);
	}

	/** The intent a screen (or another caller) starts the service with. */
	private Intent command(String action, String extra, String value)
	{
		return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "extra." + extra, value);
	}

	@Test
	public void downloadsARemoteTrackIntoTheCacheOnce() throws Exception
	{
		// AUTOPLAY is passed in here and later read back from the DOWNLOADED broadcast.
		app.startService(command("DOWNLOAD", "FROM_URI", TRACK).putExtra(X + "extra.AUTOPLAY", true));
		// The two DOWNLOADING broadcasts are taken in order: progress 0 first, then 100.
		assertEquals(0, await("FileDownloader.broadcast.DOWNLOADING").getIntExtra(X + "extra.PROGRESS", -1));
		assertEquals(100, await("FileDownloader.broadcast.DOWNLOADING").getIntExtra(X + "extra.PROGRESS", -1));
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
		String path = downloaded.getStringExtra(X + "extra.TO_PATH");
		assertTrue(path.startsWith(cache.getCacheDirectory()));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/music/city_lights.wav")), Files.readAllBytes(new File(path).toPath()));
		assertTrue(downloaded.getBooleanExtra(X + "extra.AUTOPLAY", false));
		assertTrue(cache.getItem(TRACK).downloaded);
		assertEquals(CacheState.DOWNLOADED, cache.getItem(TRACK).state);

		// A second request for a track already downloaded answers ALREADY_IN_CACHE with the same
		// path and leaves the status READY.
		app.startService(command("DOWNLOAD", "FROM_URI", TRACK));
		assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		assertEquals(CacheState.READY, cache.getStatus(TRACK));
	}

	@Test
	public void refusesAnHtmlAnswer() throws Exception
	{
		String page = "http://127.0.0.1:" + StandInServer.PORT + "/page.html";
		// The HTML answer must end in ERROR with nothing kept: the status is ERROR and the cache
		// directory stays empty.
		app.startService(command("DOWNLOAD", "FROM_URI", page));
		await("AudioCache.broadcast.ERROR");
		assertEquals(CacheState.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
		assertEquals(0, new File(cache.getCacheDirectory()).list().length);
	}

	@Test
	public void cancelsADownloadUnderWay() throws Exception
	{
		// The stand-in serves one request at a time: while this answer waits to be read, the
		// download's request waits behind it.
		Files.write(www.newFile("big.bin").toPath(), new byte[32 << 20]);
		// Reading only the status keeps the 32 MiB body (32 << 20 bytes) pending, so the server
		// stays busy with this connection.
		HttpURLConnection hold = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + "/big.bin").openConnection();
		assertEquals(200, hold.getResponseCode());
		app.startService(command("DOWNLOAD", "FROM_URI", TRACK));
		await("AudioCache.broadcast.DOWNLOADING");
		// The cancel is issued while the download's request still waits behind the held answer.
		cache.cancelDownload(TRACK);
		// Delivers any service start that the cancel made.
		runStarted();
		// Freeing the server lets the waiting request go ahead, and it must then end as cancelled
		// with no file left in the directory.
		hold.disconnect();
		await("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheState.CANCELLED, cache.getStatus(TRACK));
		assertFalse(cache.isCached(TRACK));
		assertEquals(0, new File(cache.getCacheDirectory()).list().length);
	}

	@Test
	public void deletesACachedTrack() throws Exception
	{
		// After DELETE the file is gone, isCached is false, and the status goes back to READY.
		app.startService(command("DOWNLOAD", "FROM_URI", TRACK));
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
		app.startService(command("DELETE", "FROM_URI", TRACK));
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(TRACK));
		assertEquals(CacheState.READY, cache.getStatus(TRACK));

		// The service may be gone before the file is: the delete still ends as DELETED.
		app.startService(command("DOWNLOAD", "FROM_URI", TRACK));
		path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
		// The delete is asked for directly, and the service is destroyed before the DELETED
		// broadcast has been awaited.
		cache.deleteItem(TRACK);
		services.get(AudioCacheService.class.getName()).destroy();
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void savesAndLoadsTheCacheFile() throws Exception
	{
		// A screen binds the service and, once connected, selects its cache file (none yet).
		IBinder binder = cache.onBind(new Intent(app, AudioCacheService.class));
		((AudioCacheService) ((ServiceBinder) binder).serviceRef.get()).selectCache("Audio271466_cache.dat");
		await("AudioCache.broadcast.LOADED");
		assertFalse(cache.containsItem(TRACK));

		app.startService(command("DOWNLOAD", "FROM_URI", TRACK));
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
		// A progress of 42 is saved and later has to come back from the file.
		cache.setProgress(TRACK, 42);
		app.startService(command("SAVE_CACHE", "FILENAME", "Audio271466_cache.dat"));
		await("AudioCache.broadcast.SAVED");
		// The flag is cleared after saving, so only the LOAD that follows can set it to true
		// again.
		cache.setDownloaded(TRACK, false);
		app.startService(command("LOAD_CACHE", "FILENAME", "Audio271466_cache.dat"));
		await("AudioCache.broadcast.LOADED");
		assertTrue(cache.isCached(TRACK));

		// Another screen's file: the loaded one is saved first, then the other (empty) loaded.
		cache.selectCache("Audio271476_cache.dat");
		await("AudioCache.broadcast.LOADED");
		assertFalse(cache.containsItem(TRACK));
		// Switching back reloads the first file, which must return the item's downloaded flag,
		// state, progress 42 and local path.
		cache.selectCache("Audio271466_cache.dat");
		await("AudioCache.broadcast.LOADED");
		CacheItem item = cache.getItem(TRACK);
		assertTrue(item.downloaded);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertEquals(42, item.progress);
		assertEquals(path, cache.getLocalPath(TRACK));
	}
}
