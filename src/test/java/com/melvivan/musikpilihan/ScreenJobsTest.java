/*
 * Runs every screen class that Class.forName finds among ten names, and drives each through its
 * jobs the way a user would. setUp clears ScreenRunner.Host's service registries and routes
 * AsyncTask bodies into the work queue. It then starts a StandInServer over stubs/www and
 * registers media info for each track in the screen's arrays and each http line of playlist.m3u,
 * before opening the screen. Helpers act on views or menus and then call run(), which runs started
 * services and drains queued work until none is left. wait() first advances the main looper clock.
 * tearDown stops the server and resets DataSource.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The jobs of a screen, run on each of the ten screens that is in the build, as a user does them:
 * taps on the views, the options menu and the long-press menu as the screen builds them. The
 * services run for real (ScreenRunner.Host is the system's side), the stand-in server answers for
 * the remote hosts, and the media facts are registered as a device would report them. A screen
 * helper whose screen legitimately differs edits the one line concerned (the tags shown by 501, 590
 * and 644).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ScreenRunner.Host.class)
public class ScreenJobsTest
{
	/**
	 * Prefix for screen class names and for the broadcast actions checked by heard().
	 */
	private static final String X = "com.melvivan.musikpilihan.";
	private static final AudioItem.TrackType ASSET = AudioItem.TrackType.ASSET, REMOTE = AudioItem.TrackType.REMOTE,
		STREAM = AudioItem.TrackType.STREAM;

	/**
	 * A name with no class is skipped without failing, so only the screens present run. "{0}"
	 * labels each run with the screen's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<Object[]>();
		for(String name : new String[] {"Audio271466", "Audio271476", "Audio271487", "Audio271501", "Audio271531",
			"Audio271590", "Audio271607", "Audio271627", "Audio271644", "Audio271658"}) {
			try {
				screens.add(new Object[] {name, Class.forName(X + name)});
			}
			catch(ClassNotFoundException e) {
				// Not in the build yet.
			}
		}
		return screens;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final String name;
	private final Class<? extends AppCompatActivity> type;
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private ActivityController<? extends AppCompatActivity> controller;
	/** The background work of the screens' AsyncTasks, done when run() gets to it. */
	private final List<Runnable> work = new ArrayList<Runnable>();
	private AppCompatActivity screen;

	public ScreenJobsTest(String name, Class<?> type)
	{
		this.name = name;
		// asSubclass throws ClassCastException if a named class is not an AppCompatActivity.
		this.type = type.asSubclass(AppCompatActivity.class);
	}

	@Before
	public void setUp() throws Exception
	{
		ScreenRunner.Host.services.clear();
		ScreenRunner.Host.started.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Queuing the bodies instead of running them means background work happens only when run()
		// takes it, in the order it was submitted.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		server = new StandInServer(Paths.get("stubs/www").toAbsolutePath()).start();
		// A bundled asset is known by its offset in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Assets are keyed by the descriptor from openFd on name/file, which the transform turns
		// into "asset@offset". Streams get a length of -1 and other tracks 5000 ms. Playlist
		// entries get nothing here, because their tracks are the http lines of playlist.m3u
		// registered below.
		String[] files = array("files"), types = array("types");
		for(int i = 0; i < files.length; i++)
			if(types[i].equals("asset")) {
				AssetFileDescriptor asset = app.getAssets().openFd(name + "/" + files[i]);
				media(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), 5000);
				asset.close();
			}
			else if(!types[i].equals("playlist"))
				media(DataSource.toDataSource(files[i]), types[i].equals("stream") ? -1 : 5000);
		for(String line : Files.readAllLines(Paths.get("stubs/www/playlist.m3u")))
			if(line.startsWith("http"))
				media(DataSource.toDataSource(line), 5000);
		// Opened last, so the screen starts with every source already registered.
		open();
	}

	@After
	public void tearDown()
	{
		// Resetting DataSource keeps this run's sources and transform from carrying into the next
		// screen's run.
		server.stop();
		DataSource.reset();
	}

	// ---- helpers

	/** What the device reports for a source: its length (-1 for a live stream), ready 100 ms after prepareAsync, and its artist tag. */
	private static void media(DataSource source, int duration)
	{
		ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(duration, 100));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
	}

	private String[] array(String kind)
	{
		// Arrays are found by the name pattern <screen>_track_<kind>, e.g.
		// Audio271476_track_files. getIdentifier gives 0 when no such array exists.
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
	}

	private String string(int id, Object... args)
	{
		return app.getString(id, args);
	}

	private void open()
	{
		// setup() drives the screen to resumed, and run() then lets the services and loading work
		// it started finish.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		run();
	}

	/** Leaves the screen and starts it anew. */
	private void reopen()
	{
		// The old instance is paused, stopped and destroyed in order before a new one is built.
		// open() replaces controller and screen, so any view held from before refers to the old
		// screen.
		controller.pause().stop().destroy();
		open();
	}

	private void run()
	{
		ScreenRunner.runServices();
		// Each task body may start services or queue more work, so services run again after every
		// body. The loop ends only when the queue is empty.
		while(!work.isEmpty()) {
			work.remove(0).run();
			ScreenRunner.runServices();
		}
	}

	/** Lets the time pass, as the player plays. */
	private void wait(int ms)
	{
		// idleFor moves the paused main looper's clock, firing delayed messages such as the
		// player's prepare and progress. run() then handles whatever those started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		run();
	}

	private AudioService audio()
	{
		// The live instance the host keeps for the component; null while the service has not been
		// started.
		return (AudioService) ScreenRunner.Host.services.get(new ComponentName(app, AudioService.class));
	}

	private AudioCacheService cache()
	{
		return (AudioCacheService) ScreenRunner.Host.services.get(new ComponentName(app, AudioCacheService.class));
	}

	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measured 360 wide by 2000 tall, so the rows the tests address get view holders. Without
		// this layout, findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 360, 2000);
		return list;
	}

	private View row(int position)
	{
		// list() lays out again on each call, so the row reflects the adapter's current contents.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String title(int position)
	{
		return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
	}

	private List<String> rows()
	{
		List<String> titles = new ArrayList<String>();
		for(int i = 0; i < list().getAdapter().getItemCount(); i++)
			titles.add(title(i));
		return titles;
	}

	/** The row whose state mark shows, or -1. */
	private int marked()
	{
		// Only VISIBLE counts as marked; a row whose icon is INVISIBLE is skipped.
		for(int i = 0; i < list().getAdapter().getItemCount(); i++)
			if(row(i).findViewById(R.id.state).getVisibility() == View.VISIBLE)
				return i;
		return -1;
	}

	/** The first row of a kind of track. */
	private int index(AudioItem.TrackType kind)
	{
		PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		for(int i = 0; i < adapter.getItemCount(); i++)
			if(adapter.getItem(i).type == kind)
				return i;
		// Throws, so a test fails outright when the screen's list has no track of that kind.
		throw new AssertionError("no " + kind);
	}

	private String uri(int position)
	{
		return ((PlaylistAdapter) list().getAdapter()).getItem(position).uri;
	}

	private View view(int id)
	{
		return screen.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id)
	{
		view(id).performClick();
		run();
	}

	private void tap(int position)
	{
		row(position).performClick();
		run();
		// The 100 ms wait matches the prepare delay registered in media(), so playback has begun
		// when tap returns.
		wait(100);
	}

	/** A long press on a row: the entry of the group in the menu the screen builds, or null. */
	private MenuItem entry(int position, int group)
	{
		// Builds the menu the way a long press would and picks the first entry whose group
		// matches. Returns null when the screen leaves that entry out for the row.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++)
			if(menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	private void choose(int position, int group)
	{
		screen.onContextItemSelected(entry(position, group));
		run();
	}

	private Menu options()
	{
		// onPrepareOptionsMenu is called each time, so checked states and visibility reflect the
		// current modes.
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void option(int id)
	{
		screen.onOptionsItemSelected(options().findItem(id));
		run();
	}

	/** The text of the share sheet the screen opened last. */
	private String shared()
	{
		// getNextStartedActivity consumes the intent, so each call reads the next one started.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Dialog 2 (track info) or 3 (getting track info) while the screen shows it, or null. Robolectric
	 * keeps a removed dialog on the window, and prepares a dialog only when it creates it.
	 */
	private Dialog dialog(int id)
	{
		Dialog dialog = shadowOf(screen).getDialogById(id);
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private String info(int id)
	{
		View view = dialog(2).findViewById(id);
		// A field the dialog hides gives null, so a test can expect null where a field does not
		// apply to the track.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private void writeSettings(int mode)
	{
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the app-op for writing system settings. MODE_ERRORED makes the screen ask the user
		// before setting a sound.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private boolean heard(String action)
	{
		// Scans every broadcast sent so far, matching the action with the X prefix.
		for(Intent intent : shadowOf(app).getBroadcastIntents())
			if(intent.getAction().equals(X + action))
				return true;
		return false;
	}

	// ---- the jobs

	@Test
	public void opensWithItsTitleAndRows() throws Exception
	{
		// Ordinary tracks take their title from the array. A playlist entry contributes the text
		// after the first comma of each #EXTINF line, so "#EXTINF:5,Song" gives "Song".
		List<String> titles = new ArrayList<String>();
		String[] types = array("types");
		for(int i = 0; i < types.length; i++)
			if(!types[i].equals("playlist"))
				titles.add(array("titles")[i]);
			else
				for(String line : Files.readAllLines(Paths.get("stubs/www/playlist.m3u")))
					if(line.startsWith("#EXTINF"))
						titles.add(line.substring(line.indexOf(',') + 1));
		assertEquals(string(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
			screen.getSupportActionBar().getTitle().toString());
		assertEquals(titles, rows());

		// An expanded list was saved: the next start shows it without the remote playlist.
		server.stop();
		reopen();
		assertEquals(titles, rows());
	}

	@Test
	public void aTappedRowPlays()
	{
		int position = index(REMOTE);
		tap(position);
		assertTrue(audio().isPlaying());
		assertEquals(title(position), audio().getCurrentItem().title);
		assertEquals(title(position), text(R.id.track_title));
		assertEquals(position, marked());
	}

	@Test
	public void thePlayButtonResumes()
	{
		tap(index(ASSET));
		wait(1000);
		click(R.id.pause);
		// After the pause, play continues from the same point: 500 ms later the position is within
		// 50 ms of the paused position plus 500.
		int position = audio().getPosition();
		click(R.id.play);
		wait(500);
		assertTrue(audio().isPlaying());
		assertEquals(position + 500, audio().getPosition(), 50);
	}

	@Test
	public void thePauseButtonPauses()
	{
		tap(index(ASSET));
		click(R.id.pause);
		int position = audio().getPosition();
		wait(1000);
		assertTrue(audio().isPaused());
		assertEquals(position, audio().getPosition());
	}

	@Test
	public void stopFromTheMenu()
	{
		tap(index(ASSET));
		option(R.id.stop);
		assertTrue(audio().isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPrevious()
	{
		tap(0);
		click(R.id.next);
		assertEquals(title(1), audio().getCurrentItem().title);
		click(R.id.prev);
		assertEquals(title(0), audio().getCurrentItem().title);

		// Another screen's list plays: the buttons only move this list's selection.
		Playlist other = new Playlist.PlaylistExpander("Other/list", "Other").expand(new String[] {uri(index(REMOTE))},
			new String[] {"Elsewhere"}, new String[] {""}, new String[] {"remote"}).build();
		audio().setPlaylist(other);
		app.startService(new Intent(audio().getPlayAction(), null, app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 0));
		run();
		click(R.id.next);
		assertEquals(1, marked());
		click(R.id.prev);
		assertEquals(0, marked());
		assertEquals("Elsewhere", audio().getCurrentItem().title);
	}

	@Test
	public void seekWithTheBar()
	{
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		tap(index(REMOTE));
		assertTrue(bar.isEnabled());
		assertEquals(5000, bar.getMax());
		// Calling the listener with fromUser true acts as a drag. The service seeks to 3000 ms and
		// the time reads 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		run();
		assertEquals(3000, audio().getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleFromTheButtonAndTheMenu()
	{
		ImageView button = (ImageView) view(R.id.indicator_shuffle);
		// Only a change of filter is checked, not a particular colour. After reopening, the menu
		// and the service's playlist both show that shuffle stayed on. The last two clicks turn it
		// on and off again, leaving the off toast.
		Object off = button.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, button.getColorFilter());
		reopen();
		assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
		option(R.id.shuffle_mode_off);
		assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
		click(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatModesFromTheButtonAndTheMenu()
	{
		ImageView button = (ImageView) view(R.id.indicator_repeat);
		// Each click moves on in the cycle ONE_TRACK, ALL_TRACKS, OFF, with a matching toast and
		// icon. ALL_TRACKS and OFF share one icon.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for(int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
			assertEquals(modes[i], audio().getRepeatMode());
		}
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		reopen();
		assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
		option(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void refreshShowsProgressUntilTheListIsExpanded()
	{
		MenuItem refresh = options().findItem(R.id.refresh);
		// A screen without a playlist-type track has no refresh entry.
		if(!Arrays.asList(array("types")).contains("playlist")) {
			assertNull(refresh);
			return;
		}
		List<String> rows = rows();
		screen.onOptionsItemSelected(refresh);
		// The action view stays expanded while the expansion waits in the work queue, so it is
		// checked before run() and again after.
		assertTrue(refresh.isActionViewExpanded());
		run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(rows, rows());
		// The status is read from the preferences named X + screen name + ".PlaylistManager" under
		// the key STATUS.
		assertEquals(PlaylistStatus.SAVED, PlaylistStatus.valueOf(app.getSharedPreferences(X + name + ".PlaylistManager", Context.MODE_PRIVATE)
			.getString("STATUS", "")));
	}

	@Test
	public void shareWhatIsPlaying()
	{
		option(R.id.share);
		// With nothing playing, the app's name fills the text. For a playing remote track, the uri
		// follows the formatted text after a space.
		assertEquals(string(R.string.listening_to, string(R.string.app_name)), shared());
		int position = index(REMOTE);
		tap(position);
		option(R.id.share);
		assertEquals(string(R.string.listening_to, title(position)) + " " + uri(position), shared());
	}

	@Test
	public void shareOneTrack()
	{
		choose(index(ASSET), 4);
		// In the per-track share, the uri is part of the format argument, and an asset adds no
		// uri.
		assertEquals(string(R.string.listening_to, title(index(ASSET))), shared());
		int position = index(REMOTE);
		choose(position, 4);
		assertEquals(string(R.string.listening_to, title(position) + " " + uri(position)), shared());
	}

	@Test
	public void trackInfo()
	{
		for(AudioItem.TrackType kind : new AudioItem.TrackType[] {ASSET, REMOTE, STREAM}) {
			int position = index(kind);
			// Dialog 3 shows while the info is fetched in queued work, and dialog 2 replaces it
			// after run(). The expected description is found by the row's title in the arrays.
			screen.onContextItemSelected(entry(position, 6));
			assertNotNull(dialog(3));
			run();
			assertNull(dialog(3));
			String description = array("descriptions")[Arrays.asList(array("titles")).indexOf(title(position))];
			assertEquals(description, info(R.id.description_text));
			// 501, 590 and 644 show a file's tags.
			assertEquals(kind != STREAM && "Audio271501 Audio271590 Audio271644".contains(name) ? "The Stand-ins" : null, info(R.id.artist_text));
			if(kind == STREAM) {
				// A stream's title gains the now-playing line from the server, and its status
				// lines are joined with newlines.
				assertEquals(title(position) + "\n\nThe Stand-ins - Silence, Take 2", info(R.id.title_text));
				assertEquals(string(R.string.metadata_status_online) + "\n" + string(R.string.metadata_current_listeners, 3, 2) + "\n"
					+ string(R.string.metadata_peak_listeners, 12) + "\n" + string(R.string.metadata_max_listeners, 32) + "\n"
					+ string(R.string.metadata_bitrate, 128), info(R.id.shoutcast_text));
			}
			else {
				assertEquals(title(position), info(R.id.title_text));
				assertNull(info(R.id.shoutcast_text));
			}
			((AlertDialog) dialog(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run();
			assertNull(dialog(2));
			// Reopening between kinds gives each kind a fresh screen with no dialogs left over.
			reopen();
		}

		// Cancelled while the status is fetched: no info follows.
		screen.onContextItemSelected(entry(index(STREAM), 6));
		// Cancelled before run(), the queued work still runs, but neither dialog shows afterwards.
		dialog(3).cancel();
		run();
		assertNull(dialog(3));
		assertNull(dialog(2));
	}

	@Test
	public void ringtoneNotificationAndAlarmSound()
	{
		int position = index(ASSET);
		// With the op errored, the ringtone entry first asks for the settings permission. Its
		// positive button opens the write-settings screen for this package.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(position, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The screen is rotated while the settings screen shows; the new one gets the result.
		controller.recreate();
		screen = controller.get();
		run();
		// Once the settings result arrives, the screen requests storage permission with request
		// code 1. Granting it lets the ringtone be set and its broadcast sent.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		assertTrue(heard("SetRingtoneService.RINGTONE_SET"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		choose(position, 2);
		choose(position, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// Refused: a live stream, a device without phone service (no ringtone entry), no storage.
		choose(index(STREAM), 1);
		assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(entry(position, 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(position, 3);
		assertEquals(string(R.string.unable_to_set_no_external_storage, string(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCacheEntriesOfARemoteFile() throws Exception
	{
		assertNull(entry(index(ASSET), 12));
		assertNull(entry(index(STREAM), 12));
		int position = index(REMOTE);
		String uri = uri(position);

		// Cancel: the stand-in answers one request at a time, so a long answer held open keeps the
		// download waiting.
		server.stop();
		Path root = folder.getRoot().toPath();
		Files.createDirectories(root.resolve("music"));
		Files.copy(Paths.get("stubs/www" + new URL(uri).getPath()), root.resolve(new URL(uri).getPath().substring(1)));
		// 32 << 20 is 33,554,432 bytes, a response long enough to hold the connection open while
		// the cancel is sent.
		Files.write(root.resolve("big.bin"), new byte[32 << 20]);
		server = new StandInServer(root).start();
		HttpURLConnection hold = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + "/big.bin").openConnection();
		assertEquals(200, hold.getResponseCode());
		screen.onContextItemSelected(entry(position, 12));
		// Polls at most 500 times, 10 ms apart, starting services by hand and idling the main
		// looper until the download reports DOWNLOADING. run() is not used, because it would run
		// the queued download body on this thread.
		for(int i = 0; i < 500 && cache().getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
			while(!ScreenRunner.Host.started.isEmpty()) {
				Intent intent = ScreenRunner.Host.started.remove(0);
				ScreenRunner.Host.service(intent).onStartCommand(intent, 0, ++ScreenRunner.Host.startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The cancel intent is taken from the started list and delivered before the held
		// connection closes, so it reaches a download still in progress.
		screen.onContextItemSelected(entry(position, 13));
		Intent cancel = ScreenRunner.Host.started.remove(0);
		ScreenRunner.Host.service(cancel).onStartCommand(cancel, 0, ++ScreenRunner.Host.startId);
		hold.disconnect();
		run();
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(uri));

		// Download, then play from the cached copy with the network gone, pause, resume, stop, start
		// over and delete.
		choose(position, 12);
		assertTrue(cache().isCached(uri));
		// An exception is registered for the remote uri, so playback succeeds only from the cached
		// file, whose path gets its own media info.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("No network"));
		media(DataSource.toDataSource(cache().getLocalPath(uri)), 5000);
		choose(position, 14);
		wait(1000);
		assertTrue(audio().isPlaying());
		assertFalse(audio().isStreaming());
		choose(position, 16);
		assertTrue(audio().isPaused());
		int paused = audio().getPosition();
		choose(position, 15);
		wait(500);
		assertEquals(paused + 500, audio().getPosition(), 50);
		choose(position, 18);
		assertEquals(0, audio().getPosition(), 50);
		choose(position, 17);
		assertTrue(audio().isStopped());
		String path = cache().getLocalPath(uri);
		choose(position, 19);
		assertFalse(new File(path).exists());
		assertFalse(cache().isCached(uri));
		choose(position, 14);
		// With the cached copy deleted, play goes to the network uri, and the registered
		// exception's text takes the title.
		assertEquals("java.io.IOException: No network", text(R.id.track_title));

		// Download and play.
		choose(position, 11);
		assertTrue(cache().isCached(uri));
		wait(1000);
		assertTrue(audio().isPlaying());
		assertEquals(uri, audio().getCurrentItem().uri);
	}

	@Test
	public void goToCurrentTrack()
	{
		option(R.id.goto_current_track);
		assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theControlsFollowThePlayer()
	{
		int position = index(ASSET);
		row(position).performClick();
		run();
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// After 1100 ms the current time reads 0:01. The total, 0:05, comes from the 5000 ms
		// registered in media().
		wait(1100);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));

		// Paused: the time blinks and the row shows the pause mark.
		click(R.id.pause);
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The blink is checked as a change of visibility across 500 ms, whichever state it starts
		// in.
		int before = view(R.id.time_current).getVisibility();
		wait(500);
		assertNotEquals(before, view(R.id.time_current).getVisibility());
		assertEquals(R.drawable.ic_pause_24dp, shadowOf(((ImageView) row(position).findViewById(R.id.state)).getDrawable()).getCreatedFromResId());

		// A track that cannot be played: its error takes the title.
		int remote = index(REMOTE);
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri(remote)), new IOException("Not found"));
		tap(remote);
		assertEquals("java.io.IOException: Not found", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
	}

	@Test
	public void volumeKeysControlTheMusic()
	{
		assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
	}

	@Test
	public void controlsTakeTheToolbarColours()
	{
		int toolbar = ((ColorDrawable) view(R.id.toolbar).getBackground()).getColor();
		assertEquals(toolbar, ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
		// The text colour is read from the toolbar's themed context, and the play icon and track
		// title are expected to use it.
		int text = ((android.support.v7.widget.Toolbar) view(R.id.toolbar)).getContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary}).getColor(0, 0);
		assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN), ((ImageView) view(R.id.play)).getColorFilter());
		assertEquals(text, ((TextView) view(R.id.track_title)).getCurrentTextColor());
	}

	@Test
	public void rotationKeepsTheDialogAndTheState()
	{
		tap(index(ASSET));
		screen.onContextItemSelected(entry(index(STREAM), 6));
		run();
		String info = info(R.id.title_text);
		controller.recreate();
		screen = controller.get();
		run();
		// Robolectric's showDialog leaves the managed dialogs out of the saved state, so the
		// framework's restore of dialog 2 is done here.
		screen.showDialog(2);
		assertEquals(info, info(R.id.title_text));
		assertEquals(title(index(ASSET)), text(R.id.track_title));
		assertTrue(view(R.id.seekbar).isEnabled());
	}

	@Test
	public void backLeavesAndThereIsNoUp()
	{
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theAdSlotStaysEmpty()
	{
		assertEquals(0, ((ViewGroup) view(R.id.contentAdLayout)).getChildCount());
		reopen();
		assertEquals(0, ((ViewGroup) view(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void anEntryForARowNoLongerInTheListIsRefused()
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// A share entry built by hand, whose id is one past the last row, stands for a row no
		// longer in the list. The screen shows the error toast and starts nothing.
		screen.onContextItemSelected(menu.add(4, list().getAdapter().getItemCount(), 0, "Share"));
		assertEquals(string(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
