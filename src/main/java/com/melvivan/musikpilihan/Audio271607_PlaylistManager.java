/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Each outcome goes out as a broadcast, and the current PlaylistStatus is written to
 * private SharedPreferences, where other components poll it through getStatus and its helpers. The
 * resulting Playlist is kept in a static field shared by the whole process: the expand and save
 * actions read it, and the load and expand actions replace it. A cancel intent is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks once load or expand
 * returns. Expanding needs a playlist to have been loaded or set first.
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

public class Audio271607_PlaylistManager extends IntentService {

	public Audio271607_PlaylistManager() {
		super("Audio271607_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(final Intent i, final int flags, final int startId) {
		if (i != null) {
			if (Audio271607_PlaylistManager.ACTION_CANCEL.equals(i.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The max age defaults to one day; a null or empty filename is reported as
			// ERROR_LOADING without touching any file.
			if (Audio271607_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio271607_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(Audio271607_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio271607_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that came back just
					// as cancel arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(Audio271607_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before broadcasting so receivers can read
							// it with getCurrentPlaylist.
							Audio271607_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(Audio271607_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					else {
						final Intent i = new Intent();
						i.setAction(Audio271607_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Audio271607_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Audio271607_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio271607_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio271607_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					Playlist p = null;
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(Audio271607_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio271607_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio271607_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio271607_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio271607_PlaylistManager.EXTRA_FILENAME);
					// Saving after expansion is skipped for an empty filename; a null filename
					// still passes here, but savePlaylist then ends it as ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Audio271607_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it while expand is running.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeNames = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.description = playlist.description;
								expander.category = playlist.category;
								p = expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// A cancelled expander overrides any result p, which is thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							final Intent i = new Intent();
							i.setAction(Audio271607_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Only the id travels in the broadcast; receivers fetch the playlist
							// itself from the shared field.
							Audio271607_PlaylistManager.currentPlaylist = p;
							i.putExtra(Audio271607_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(i);
						}
						// Saving runs after the EXPANDED broadcast on the same worker thread, so
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(p, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio271607_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio271607_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audio271607_PlaylistManager.currentPlaylist, filename);
			}
			else if (Audio271607_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// no need to do anything, everything has been setup in onStartCommand
			}
		}
	}

	/**
	 * Keeps the in-memory status for broadcasts and persists its enum name with a synchronous
	 * commit, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sp = this.getSharedPreferences(Audio271607_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(Audio271607_PlaylistManager.PLAYLIST_MANAGER_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * The current status name serves as the error cause; filename and playlist id are added only
	 * when non-null, so receivers must cope with either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(Audio271607_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio271607_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(Audio271607_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(Audio271607_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * A new loader wraps the playlist for writing and takes over the loader field, which is why
	 * onDestroy spares it while SAVING. Success returns early after the SAVED broadcast; invalid
	 * input or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if ((loader = new Playlist.PlaylistLoader(playlist)) == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(Audio271607_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio271607_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio271607_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus ps = Audio271607_PlaylistManager.getStatus(context);
		return ps == PlaylistStatus.LOADING
				|| ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus ps = Audio271607_PlaylistManager.getStatus(context);
		return ps == PlaylistStatus.SAVING
				|| ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * The stored value lasts beyond any one service instance, so it reports the last status
	 * written even if no task is running; UNKNOWN comes back when nothing was ever written, and a
	 * stored name matching no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PLAYLIST_MANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Audio271607_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Lets callers seed the playlist that a later expand or save intent will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio271607_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * The age runs from the file's stored timestamp to the moment before loading began; with the
	 * default limit of 86,400,000 ms, a file stamped 25 hours earlier has age 90,000,000, is
	 * marked STALE and is not returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without setting a status, so status
				// stays LOADING in that case.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				final long age = now - loader.timestamp;
				// A max age of zero or below turns the check off; a negative age, meaning a
				// timestamp in the future, counts as stale.
				if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static final String PLAYLIST_MANAGER_PREFERENCES = "com.melvivan.musikpilihan.Audio271607.PlaylistManager";
	public static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.melvivan.musikpilihan.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.ERROR";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in the int product
	 * before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Shared by every instance in the process and exposed through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and write these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set it stays true for this service instance, so any later load or expand intent still
	 * queued in it is reported as cancelled.
	 */
	private volatile boolean cancelled;

}
