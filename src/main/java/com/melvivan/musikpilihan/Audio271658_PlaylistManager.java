/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. The resulting playlist is
 * kept in a static field that other components read and replace through the static accessors.
 * Every status change is written to private SharedPreferences under STATUS, so the static query
 * methods can tell callers whether work is underway without binding to the service. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it sets a flag and cancels the
 * active loader or expander.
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

public class Audio271658_PlaylistManager extends IntentService {
    /**
     * Shared by all service instances and by callers; a successful load or expand replaces it
     * before its broadcast is sent, so receivers that call getCurrentPlaylist see the new
     * playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy, on the main thread, read them to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so a later LOAD or EXPAND handled by this instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
     * the error and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status;

    public Audio271658_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio271658_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return Audio271658_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the playlist only when loading finished without cancel or failure and the file is
     * young enough; v is the maximum age in milliseconds, and zero or less turns the age check
     * off. With v = 86400000 and a file stamped 25 hours earlier, n2 = 90000000 > v, so the status
     * becomes STALE and null is returned. On cancel, or on a failure flagged without an exception,
     * no status is set here and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long v) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load so the age counts from the start of the request; a
                // negative age, meaning a timestamp in the future, is also treated as stale.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long n2 = currentTimeMillis - this.loader.timestamp;
                    if (v > 0L && (n2 < 0L || n2 > v)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; the stored string must be a
     * PlaylistStatus constant name, since Enum.valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.melvivan.musikpilihan.Audio271658.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio271658_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success the status becomes SAVED and
     * PLAYLIST_SAVED carries the filename, while a bad argument or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist copyPlaylist, final String filename) {
        if (copyPlaylist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(copyPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a status query made right after this
     * returns already sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melvivan.musikpilihan.Audio271658.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reports the in-memory status, so callers must set the error status first; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * These read the persisted status, so any component with a context can ask about progress;
     * they reflect the last recorded status, not whether the service is currently running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, so a loader used
        // for saving is left to run; the expander is cancelled whenever it is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME");
            // When the MAX_AGE_MILLISECS extra is absent, the maximum age defaults to 86400000 ms,
            // which is 24 hours.
            final long longExtra = intent.getLongExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename fails at once with ERROR_LOADING.
            if (stringExtra == null || "".equals(stringExtra)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
            } else {
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Cancellation takes precedence over any loaded result, whether it came through
                // the flag or through the loader or expander being marked cancelled.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        Audio271658_PlaylistManager.currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", stringExtra);
                        this.sendBroadcast(intent2);
                    }
                } else {
                    // PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without an
                    // exception.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", stringExtra);
                    this.sendBroadcast(intent3);
                }
            }
        } else if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist from four string-array resources whose ids come in the
            // extras, keeping the current playlist's id, name and metadata.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio271658_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            } else {
                // Captured before expansion so error broadcasts name the playlist that was asked
                // for.
                final String playlistId = currentPlaylist.id;
                // Callers must supply all four array ids, since getStringArray cannot resolve the
                // default 0.
                final int intExtra = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so a save is still attempted and savePlaylist
                // then ends in ERROR_SAVING; only an empty filename or a false flag skips the
                // save.
                if (!"".equals(stringExtra2) && intent.getBooleanExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    playlist = null;
                } else {
                    if (currentPlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(intExtra);
                                final String[] titles = resources.getStringArray(intExtra2);
                                final String[] descriptions = resources.getStringArray(intExtra3);
                                final String[] trackTypes = resources.getStringArray(intExtra4);
                                // carry the playlist's metadata over to the expanded copy
                                this.expander.description = currentPlaylist.description;
                                this.expander.version = currentPlaylist.version;
                                this.expander.author = currentPlaylist.author;
                                this.expander.category = currentPlaylist.category;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                }
                // Checked again after expansion because a CANCEL may arrive while expand runs; the
                // status test avoids a second error broadcast when the early cancel branch already
                // sent one.
                if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                    if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        Audio271658_PlaylistManager.currentPlaylist = playlist;
                        intent4.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.sendBroadcast(intent4);
                    }
                    // The save runs only after the EXPANDED broadcast, on the expanded playlist,
                    // and sets its own SAVING, SAVED or ERROR_SAVING status.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, stringExtra2);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
        } else if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.SAVE".equals(action)) {
            // Writes the current static playlist; savePlaylist sets SAVING again and turns a null
            // playlist or filename into ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio271658_PlaylistManager.currentPlaylist, intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME"));
        } else if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // IntentService queues intents for its single worker thread, so CANCEL is handled here on
        // the main thread to reach a load or expand that is already running; super still queues
        // the intent, and onHandleIntent ignores it.
        if (intent != null && "com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the system to stop the service; onDestroy then cancels any loader or expander
            // that is still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
