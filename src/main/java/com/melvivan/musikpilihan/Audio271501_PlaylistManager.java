/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Progress is written as a PlaylistStatus name to private
 * SharedPreferences, so other components can poll it through getStatus and its helpers without
 * holding the service. The loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE then read, so those actions need a prior LOAD, EXPAND or setCurrentPlaylist call.
 * Cancellation arrives through onStartCommand on the main thread, which flags the running loader
 * or expander before the intent is queued.
 */
package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271501_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFERENCES_PLAYLIST_MANAGER = "com.melvivan.musikpilihan.Audio271501.PlaylistManager";

    /**
     * Key under which the PlaylistStatus constant name is stored; getStatus parses it back with
     * valueOf, so only names written by setStatus round-trip.
     */
    private static final String PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * -------------------------- Intent 'extra' data related to this class -------
     * ---------------
     */
    public static final String EXTRA_FILENAME = "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME";

    /**
     * Carried in error and expanded broadcasts to identify a playlist by its id.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read as a long by ACTION_LOAD. When absent it defaults to 86,400,000 ms (24*60*60*1000, one
     * day), and zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four is read as an int resource id with default 0 and passed to
     * Resources.getStringArray during ACTION_EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds the PlaylistStatus name current at the moment an error or not-loaded broadcast is
     * sent.
     */
    public static final String EXTRA_STATUS = "com.melvivan.musikpilihan.PlaylistManager.extra.STATUS";

    /*
     * --------------------------- Intent actions related to this class ---------
     * ---------------------
     */

    /**
     * Expands the current playlist from the string-array resources named by
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
     * EXTRA_TRACK_TYPES_RES_ID. If EXTRA_SAVE_AFTER_EXPANDING is set, the result
     * is then saved to EXTRA_FILENAME.
     */
    public static final String ACTION_EXPAND = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.action.EXPAND";

    /**
     * Loads a playlist from the file named by EXTRA_FILENAME, optionally limited
     * by EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String ACTION_LOAD = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.action.LOAD";

    /**
     * Saves the current playlist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.action.SAVE";

    /**
     * Cancels any in-progress action.
     */
    public static final String ACTION_CANCEL = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.action.CANCEL";

    /* * --------------------------- Broadcast actions ------------------------
     * */

    private static final String BROADCAST_ERROR = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when loading ends with no playlist and no cancellation, for example for a missing or
     * stale file; it carries both the status and the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The loaded and saved broadcasts carry EXTRA_FILENAME, while the expanded one carries the new
     * playlist's EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * In-memory copy of the last status set here, read by broadcastError and onDestroy. It is
     * volatile because onDestroy runs on the main thread while onHandleIntent writes the field on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * --------- Class-related objects -------------------------------------------
     * --------
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Replaced on each request, like playlistStore. It is volatile so that onStartCommand and
     * onDestroy on the main thread can cancel what the worker thread created.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set when a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND overwrites it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns the playlist last loaded or expanded by this service; it is kept
     * in a static field.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads an existing playlist from a file with the specified filename
     *
     * @param filename
     * @param maxAgeMillisecs maximum age of the stored playlist; 0 or less for
     *                        no limit
     */
    @SuppressWarnings("resource")
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        // Returns null unless the file loads, the loader is neither cancelled nor failed, and the
        // age check passes. Along the way the status becomes FRESH, STALE, NOT_FOUND or
        // ERROR_LOADING, and it is left unchanged when the loader reports a cancel or a failure.
        Playlist playlist = null;
        // A new loader is created on each call and kept in the field, so a cancel from
        // onStartCommand or onDestroy can reach it while loading is under way.
        playlistStore = new Playlist.PlaylistLoader();
        long currentTimeMillis;
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the time the read itself takes is not added
                // to the file's age.
                currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // With the one-day default, a playlist written 90,000,000 ms ago exceeds
                    // 86,400,000 and becomes STALE, while one written 3,600,000 ms ago is FRESH. A
                    // negative age, from a timestamp ahead of the clock, is also treated as STALE.
                    long timeMillsSinceStale = currentTimeMillis - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0
                            && (timeMillsSinceStale < 0
                            || timeMillsSinceStale > maxAgeMillisecs)) {
                        // The playlist is considered 'old'
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status from any context, so callers need not be bound to the service; it
     * returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(
                PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences
                    .contains(PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS)) {
                playlistStatus = PlaylistStatus
                        .valueOf(preferences.getString(
                                PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;

    }

    /**
     * Sets the playlist kept in the static field of this class.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a given playlist to a file with the specified filename
     *
     * @param playlist
     * @param filename
     */

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING at once. With
        // ACTION_SAVE this is the result when no playlist has been loaded or expanded yet.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        /* NB: Loading the given playlist into a Loader object before saving */
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        // The loader object does the file writing for the wrapped playlist. It also sits in
        // playlistStore, where onDestroy leaves it alone while the status is SAVING.
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastPlaylistSaved = new Intent();
            broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastPlaylistSaved);
            // Returning here skips the error status below, which is reached only when save throws
            // IOException.
            return;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS,
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with the current status name. The filename and playlist-id extras
     * are added only when they are non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastError);
    }

    /**
     * ----------- Static status helpers for this class -----------
     */
    static boolean isExpanding(ContextWrapper cw) {
        // These helpers read only the persisted value, so they report whatever setStatus last
        // wrote, even after the service has stopped.
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /* Finish any locally specified action, if possible */
        if (status != PlaylistStatus.SAVING) {
            // The loader is marked cancelled only when the status is not SAVING, so a save that is
            // under way can finish writing. The expander below is cancelled whatever the status.
            if (this.playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    /* We have an active file pointer */
                    this.playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Constructs a new instance of IntentService with a given name for the
     * worker thread.
     */

    public Audio271501_PlaylistManager() {
        // IntentService gives this name to its worker thread, where intents are handled one after
        // another.
        super("Audio271501_PlaylistManager");
    }

    /**
     * ----- Class specific methods ------
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent or an unknown action does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24 * 60 * 60 * 1000);
                // An absent or empty filename ends the request as ERROR_LOADING before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename,
                        maxAgeMillisecs);
                // Cancellation is checked after the load finishes. The cancelled flag is not reset
                // anywhere in this class, so once CANCEL has arrived, every later LOAD on this
                // instance reports CANCELLED_LOADING.
                if (cancelled
                        || (playlistStore != null && playlistStore
                        .isCancelled())
                        || (playlistExpander != null && playlistExpander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastPlaylistLoaded = new Intent();
                            broadcastPlaylistLoaded
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastPlaylistLoaded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(broadcastPlaylistLoaded);
                        }
                    } else {
                        // EXTRA_STATUS carries the resulting status, which stays LOADING when the
                        // loader only reported a cancel or a failure.
                        final Intent broadcastPlaylistNotLoaded = new Intent();
                        broadcastPlaylistNotLoaded
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastPlaylistNotLoaded
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME,
                                filename);
                        sendBroadcast(broadcastPlaylistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static current playlist; when none is set, it ends as
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToBeExpanded = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (playlistToBeExpanded != null) {
                    final String _id = playlistToBeExpanded.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save requested without a
                    // filename reaches savePlaylist and ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Here the cancelled flag is checked before any work, whereas LOAD checks it
                    // only after loading.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _id);
                        return;
                    } else if (playlistToBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Only the id and name go to the constructor. Author, version,
                            // description and category are copied onto the expander before expand
                            // runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistToBeExpanded.id, playlistToBeExpanded.name);
                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.author = playlistToBeExpanded.author;
                                playlistExpander.version = playlistToBeExpanded.version;
                                playlistExpander.description = playlistToBeExpanded.description;
                                playlistExpander.category = playlistToBeExpanded.category;
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled from onStartCommand takes precedence over any result
                    // it returned.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastPlaylistExpanded = new Intent();
                            broadcastPlaylistExpanded
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastPlaylistExpanded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // and it is also the playlist that the optional save below writes.
                            currentPlaylist = expandedPlaylist;
                            broadcastPlaylistExpanded
                                    .putExtra(EXTRA_PLAYLIST_ID,
                                            expandedPlaylist.id);
                            sendBroadcast(broadcastPlaylistExpanded);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error as a separate broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, _id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whichever playlist the static field holds, whether it came from
                // LOAD, EXPAND or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }

    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a request
     * already running in onHandleIntent. Other actions pass straight through to IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Intercept the cancel signal - this means that onDestroy() will be
         * called.
         */
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The loader is flagged through its state field, while the expander has its
                    // own cancel method.
                    playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super.onStartCommand below, and
                // onHandleIntent does nothing for that action.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
