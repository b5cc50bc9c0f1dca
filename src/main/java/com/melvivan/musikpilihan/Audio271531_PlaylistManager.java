/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist from four string-array resources, and saving a playlist to
 * a file. Each step records a PlaylistStatus in a volatile field and in a private
 * shared-preferences file, so the static is* helpers can read progress through any ContextWrapper.
 * Jobs hand results to each other through the static currentPlaylist, which a successful load or
 * expand replaces. Outcomes go out as broadcasts in the default category. A cancel intent is
 * handled in onStartCommand on the main thread, where it marks the stored loader and expander
 * cancelled.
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
 * <p>Class that extends {@link android.app.IntentService}, which is used to
 * manage loading playlists from file and the process of expanding the
 * contents of those playlists. Loading and expanding are done as part
 * of a status machine.</p>
 *
 */
@SuppressWarnings("unused")
public class Audio271531_PlaylistManager extends IntentService {

    // Name of the shared preferences file where the status is maintained.
    private final static String PREFS_FILENAME =
            "com.melvivan.musikpilihan.Audio271531.PlaylistManager";

    // Keys for the saved preferences.
    private final static String PREF_STATUS_KEY = "STATUS";

    // Default values for the shared preferences.
    private final static String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();

    // Actions.
    private final static String ACTION_LOAD = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.action.LOAD";
    /**
     * Expanding needs a loaded currentPlaylist and the four resource-id extras below;
     * EXTRA_FILENAME together with EXTRA_SAVE_AFTER_EXPANDING makes the job save the result
     * afterwards.
     */
    private final static String ACTION_EXPAND = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.action.EXPAND";
    /**
     * Saving writes currentPlaylist to the file named by EXTRA_FILENAME; a null playlist or a null
     * or empty name ends in ERROR_SAVING.
     */
    private final static String ACTION_SAVE = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.action.SAVE";
    /**
     * Cancel takes effect in onStartCommand before the intent is queued; when it later reaches
     * onHandleIntent its branch does nothing.
     */
    private final static String ACTION_CANCEL = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.action.CANCEL";

    // Loading parameters.
    private final static String EXTRA_FILENAME = "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME";
    /**
     * Read with a default of 86,400,000 ms (1000 * 60 * 60 * 24, one day); a value of zero or less
     * turns off the staleness check in loadPlaylist.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Expanding parameters.
    private final static String EXTRA_FILES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; the save then runs after the
     * expanded broadcast has been sent.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras for Intent broadcasts.
    private final static String EXTRA_STATUS = "com.melvivan.musikpilihan.PlaylistManager.extra.STATUS";
    /**
     * Expansion errors carry the playlist id in this extra, while load and save errors carry the
     * filename instead.
     */
    private final static String EXTRA_PLAYLIST_ID = "com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID";

    // Intent broadcasts.
    private final static String BROADCAST_PLAYLIST_LOADED = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when the name was valid and nothing was cancelled, yet no playlist came back; receivers
     * read the reason from EXTRA_STATUS.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Every failure and cancellation path uses this action, with EXTRA_STATUS holding the status
     * set just before, such as CANCELLED_LOADING or ERROR_EXPANDING.
     */
    private final static String BROADCAST_ERROR = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * an expand reads it as input and a save writes it out.
     */
    private static Playlist currentPlaylist = null;

    // Current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loader.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * onStartCommand and onDestroy cancel the stored loader and expander from the main thread
     * while onHandleIntent runs on the worker; volatile makes those writes visible across the two
     * threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not reset anywhere in this class, so later loads with a valid
     * name and later expands on this instance end as CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio271531_PlaylistManager() {
        // The string passed to super names the worker thread that IntentService starts.
        super("Audio271531_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only if the file opened, the loader is neither cancelled nor failed,
     * and the file is not stale. Otherwise it returns null and leaves STALE, NOT_FOUND,
     * ERROR_LOADING or the caller's status.
     */
    @SuppressWarnings("ConstantConditions")
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // A new loader is stored in the field for each call, so a cancel arriving while load()
        // runs can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load(), so the age compares the file timestamp with the
                // moment loading began rather than when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if the playlist is stale.
                    boolean stale = false;
                    if (maxAge > 0L) {
                        long age = now - loader.timestamp;
                        // Example: maxAge 86,400,000 and a timestamp 3,600,000 ms before now give
                        // age 3,600,000, which is fresh; a timestamp later than now gives a
                        // negative age and counts as stale.
                        stale = (age < 0L) || (age > maxAge);
                    }
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, returning UNKNOWN until setStatus has
     * stored a value; valueOf throws IllegalArgumentException if the stored text is not an exact
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, DEFAULT_STATUS));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it, then broadcasts
     * PLAYLIST_SAVED with the filename, or sets ERROR_SAVING and broadcasts an error; a null
     * playlist or a null or empty filename goes straight to the error path.
     */
    @SuppressWarnings("ConstantConditions")
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                // SAVING is set here too because the expand path calls this method directly; it
                // also makes onDestroy leave the loader stored next untouched.
                setStatus(PlaylistStatus.SAVING);
                // Create a new loader, to work with the (current)
                // playlist.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    // Reached only when save() returned without throwing an IOException.
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // When filename is null, the error broadcast omits the filename extra.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then stores the enum name with commit(), which writes
     * synchronously, so a getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus rhs) {
        status = rhs;
        // Update the stored status.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, rhs.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of the call tells receivers what went wrong, which is why every
        // caller sets the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both answers come from the persisted status, so any component holding a ContextWrapper can
     * ask without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader wraps the playlist being written, so it is left alone; in every
        // other status a running or pending loader is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onHandleIntent(Intent intent) {
        // Each branch first sets its in-progress status, so the is* helpers report the job before
        // any work starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String name =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A null or empty name skips loading and reports ERROR_LOADING; broadcastError
                // leaves out only a null name, so an empty one is still sent.
                if ((name != null) && !"".equals(name)) {
                    Playlist result = loadPlaylist(name, maxAge);
                    // A cancel flag on the service, the loader or the last expander discards even
                    // a successfully loaded playlist and reports CANCELLED_LOADING.
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                // Send Intent broadcasting that the playlist has been loaded.
                                Intent result_intent = new Intent();
                                // currentPlaylist changes only on this path, so a stale, missing
                                // or unreadable file leaves the previous playlist in place.
                                result_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Update the current playlist
                                currentPlaylist = result;
                                // Send the filename associated with the playlist.
                                result_intent.putExtra(EXTRA_FILENAME, name);
                                sendBroadcast(result_intent);
                            }
                        } else {
                            // Send Intent broadcasting failure to load the playlist.
                            Intent result_intent = new Intent();
                            result_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader was cancelled or
                            // failed after open.
                            result_intent.putExtra(EXTRA_STATUS, status.name());
                            result_intent.putExtra(EXTRA_FILENAME, name);
                            sendBroadcast(result_intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the null check, so the error paths also pass through it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Missing ids default to 0; getStringArray throws Resources.NotFoundException
                    // for an id that names no string-array resource, so callers must supply all
                    // four ids.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist result = null;
                    final String name =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Example: name "a.pls" with the extra true gives true and name "" gives
                    // false; a missing name (null) passes the first test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean save =
                            (!"".equals(name) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // When a cancel has already arrived, the job reports and returns at once, so
                    // the checks after expansion never run.
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] types = res.getStringArray(typesResId);
                                    // The expander receives only id and name in its constructor;
                                    // these four fields carry the rest of the source playlist's
                                    // metadata across.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.version = playlist.version;
                                    expander.category = playlist.category;
                                    result = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled in the meantime is discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            // Send Intent broadcasting that the playlist has been expanded.
                            Intent result_intent = new Intent();
                            // currentPlaylist is replaced before the optional save, so a later
                            // ACTION_SAVE writes the expanded playlist.
                            result_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the current playlist
                            currentPlaylist = result;
                            result_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(result_intent);
                        }
                        // The save starts only after EXPANDED has been broadcast, and its own
                        // outcome moves the status on to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, name);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded yet, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, name);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * IntentService calls this on the main thread for each start request before queueing the
     * intent, so a cancel can reach the job the worker is busy with; the intent is still passed to
     * super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then cancels whatever loader or
                // expander is still running or pending.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
