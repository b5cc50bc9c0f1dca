/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one request at a
 * time, and reports each outcome by broadcast. CANCEL requests are handled in onStartCommand on
 * the main thread, which sets flags that the worker and the loader or expander check. Progress is
 * kept in a PlaylistStatus field and mirrored to shared preferences under "STATUS", so the static
 * helpers can read it without a service instance. The static currentPlaylist holds the last loaded
 * or expanded playlist, and EXPAND and SAVE work on it, so it must be set by a LOAD or
 * setCurrentPlaylist first.
 */
package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271466_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so it outlives any one service instance for as long as the process runs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and not cleared in this class, so later LOAD or EXPAND requests on the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Names the worker thread after the service.
	 */
	public Audio271466_PlaylistManager()
	{
		super("Audio271466_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when loading succeeds and is fresh enough; otherwise it returns null
	 * with the status telling why. A maxAgeMillis of 0 or less turns off the age check. For
	 * example, now 100000, timestamp 40000 and max 50000 give a diff of 60000, so the result is
	 * STALE; a timestamp later than now also counts as stale.
	 */
	private Playlist loadPlaylist(String loadFromFilename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Captured before loading so the time spent loading does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, loadFromFilename);
				// A cancelled or failed load leaves the status as the caller set it (LOADING) and
				// returns null.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed());
				else {
					long diff = (now - playlistLoader.timestamp);
					if(maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Yields UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
	 * text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences("com.melvivan.musikpilihan.Audio271466.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * A null table or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
	 * successful save ends in SAVED plus a PLAYLIST_SAVED broadcast, and an IOException falls
	 * through to the error path at the end.
	 */
	private void savePlaylist(Playlist table, String saveToFilename)
	{
		if(table == null || saveToFilename == null || "".equals(saveToFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(table);
		if(playlistLoader != null) {
			try {
				playlistLoader.save(this, saveToFilename);
				setStatus(PlaylistStatus.SAVED);

				//Notify others that playlist was saved
				Intent intent = new Intent();
				intent.setAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", saveToFilename);
				this.sendBroadcast(intent);
				// Returning here keeps the success path from reaching the error status below.
				return;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveToFilename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.melvivan.musikpilihan.Audio271466.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status first. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		//Notify others that there was an error
		Intent intent = new Intent();
		intent.setAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted value rather than the field, so they work from any Context
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a running or pending load is marked cancelled by
		// writing its state directly.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and handles load, expand and save requests one at a time.
	 *
	 * @param intent The request; may be null if the service is being restarted.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) {
			return;
		}

		final String action = intent.getAction();

		if("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String loadFromFilename = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, i.e. 24 hours.
			final long maxAgeMillis       = intent.getLongExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if(loadFromFilename == null || "".equals(loadFromFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(loadFromFilename, null);
				return;
			}

			Playlist playlist = loadPlaylist(loadFromFilename, maxAgeMillis);

			//If we or the playlist loader/expander were cancelled, notify others
			if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(loadFromFilename, null);
			}

			//Otherwise, broadcast our results
			else {
				//If we successfully loaded an unexpanded playlist...
				if(playlist != null) {
					if(playlist != null) {
						//Notify others that playlist was loaded
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful, fresh load.
						currentPlaylist = playlist;
						resultIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", loadFromFilename);
						sendBroadcast(resultIntent);
					}
				}

				//If we did not successfully load an unexpanded playlist...
				else {
					//Notify others that playlist was not loaded
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING;
					// after a loader failure without an exception it is still LOADING.
					resultIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", loadFromFilename);
					sendBroadcast(resultIntent);
				}
			}
		}
		else if("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once so that a later change to the static field does not affect this request.
			final Playlist toExpand = currentPlaylist;
			if(toExpand != null) {
				Playlist playlist = null;
				final String playlistId = toExpand.id;
				// Each id defaults to 0, which getStringArray cannot resolve, so callers have to
				// supply all four.
				final int filesResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveToFilename = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; the later save then reports ERROR_SAVING.
				final boolean saveAfterExpansion = (!"".equals(saveToFilename) && intent.getBooleanExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// A cancel that arrived before expansion starts stops the request here with
				// CANCELLED_EXPANDING.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				}
				else if(toExpand != null) {
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(
							toExpand.id,
							toExpand.name
						);
						if(expander != null) {
							String[] files        = resources.getStringArray(filesResId);
							String[] titles       = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes   = resources.getStringArray(trackTypesResId);
							expander.description = toExpand.description;
							expander.author = toExpand.author;
							expander.version = toExpand.version;
							expander.category = toExpand.category;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expansion, so a cancel during expand wins over any result.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if(playlist != null) {
						//Notify others that playlist was expanded
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = playlist;
						resultIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(resultIntent);
					}

					if(saveAfterExpansion) {
						// Runs after EXPANDED is broadcast and moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveToFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// With no current playlist there is no id to report, so the error carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
				currentPlaylist,
				intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME")
			);
		}
		else if("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.CANCEL".equals(action)) {
			//We handle cancellations in onStartCommand()
		}
	}

	/**
	 * Handles cancellation requests right away, before they reach the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			String action = intent.getAction();
			if("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread, so it can stop a load or expansion the worker is busy
				// with.
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, still reaches the IntentService queue; onHandleIntent
		// then does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
