/*
 * Runs an Android screen that lists one audio playlist, plays it through a bound AudioService and
 * tracks download state through a bound AudioCacheService. The playlist is built straight from
 * string-array resources, or, when it is expandable, comes from a separate playlist manager
 * service that loads, expands and saves it and answers by broadcast. Each answer replaces the
 * playlist field and is synced into the player service. onStart binds both services and registers
 * four broadcast receivers, and onStop unbinds and unregisters them; between the two, service
 * callbacks and broadcasts keep the seek bar, time labels, play/pause buttons and list rows
 * current. Long-press entries set a track as a sound after a two-step permission flow, share it,
 * show its metadata in a dialog or control its cached copy, while shuffle and repeat choices
 * persist in shared preferences and are reapplied to each new playlist.
 */
package com.melvivan.musikpilihan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio271476 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Maximum age, in milliseconds, passed to the playlist manager when the saved playlist is
     * reloaded: 86,400,000 ms is 24 hours. onCreate passes 0 instead while a track info dialog is
     * showing or its metadata is still being fetched.
     */
    private static final long INFO_EXPIRY_MILLIS = 86400000;
    /**
     * Name of the stored playlist file. loadPlaylist, savePlaylistToFile and expandPlaylist all
     * pass this same name, so the three requests act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio271476_playlist.json";
    private static boolean firstLaunch = true;
    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the value as not yet set; onCreate then fills it from AppUtils, and both share
     * paths pass it to AppUtils.getAppName for the fallback text.
     */
    int themeColor = -1;
    /**
     * Request code of a sound assignment that waits on a permission (1 ringtone, 2 notification, 3
     * alarm), or -1 when none waits. It is saved with the instance state, so the answer from the
     * settings screen or the permission dialog still finds it after the activity is recreated.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the track waiting to be set as a sound, as passed from the
     * context menu item id, or -1 when nothing waits. It is cleared together with
     * pendingRequestCode on each outcome.
     */
    private int pendingRequestKind = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyTheme overwrites it, and inactiveIconColor with it, from the
     * toolbar theme or from the swatch text color.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private int toolbarBackgroundColor;
    /**
     * True from onServiceConnected until unbind or disconnect. Together with serviceBinding it
     * keeps onStart from binding twice and lets onStop unbind a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the long-press menu: each flag decides whether its entry is added and, in
     * onContextItemSelected, whether choosing that entry does anything.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the pause blink: the blink runnable shows the current time when this is true, hides
     * it when false, and flips the flag on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity; showTrackInfo and onPrepareDialog
     * post dialog work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    /**
     * Connection to the player service. On connect it settles which playlist object the screen and
     * the service share: an empty service receives this screen's list, a service holding a
     * matching list lends its own object to the screen and the adapter, and a service holding any
     * other list is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service object through serviceRef, and the cast assumes the
            // AudioService bound in onStart or playTrack.
            Audio271476.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio271476.this.serviceBound = true;
            Audio271476.this.updateProgressUi();
            // A service that is already paused on this playlist restarts the blinking time
            // display, as a Paused broadcast would.
            if (Audio271476.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio271476.this.isPlayingPlaylist() && Audio271476.this.blinkTimer != null) {
                Audio271476.this.blinkTimer.start();
            }
            // Both a playlist and a service are needed before any hand-over, so a connect that
            // arrives before the playlist broadcast skips this block and leaves the hand-over to
            // PlaylistManagerReceiver.
            if (Audio271476.this.playlist != null && Audio271476.this.audioService != null) {
                Playlist playlist = Audio271476.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio271476.this.audioService.setPlaylist(Audio271476.this.playlist);
                    // Every hand-over of a playlist to the service also resets its start index
                    // and turns autoplay off.
                    Audio271476.this.audioService.startIndex = 0;
                    Audio271476.this.audioService.setAutoPlay(false);
                } else if (Audio271476.this.playlist.matches(playlist)) {
                    // Adopting the service's object means the screen, the adapter and the service
                    // work on one Playlist instance, so later index and state changes made by the
                    // service show in the list.
                    Audio271476.this.playlist = playlist;
                    Audio271476.this.audioService.startIndex = 0;
                    Audio271476.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio271476.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A start that was requested before the service connected runs now, from the first
                // track, and is then consumed.
                if (Audio271476.this.startPending) {
                    Audio271476.this.playTrack(0);
                    Audio271476.this.startPending = false;
                }
            }
            // The icons follow the stored preferences, not the service, so they are correct even
            // when the service kept its own list.
            Audio271476.this.updateShuffleIcon(Audio271476.this.getPlaylistMode());
            Audio271476.this.updateRepeatIcon(Audio271476.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            Audio271476.this.serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service. Once connected it loads this screen's cache index file and
     * starts a CacheStateTask that brings the stored cache states into line with storage and the
     * player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio271476.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio271476.this.cacheBound = true;
            // The cache is loaded before the task starts because the task reads entries through
            // containsItem and getItem.
            Audio271476.this.cacheService.loadCache("Audio271476_cache.dat");
            Audio271476.this.cacheTask = new CacheStateTask();
            Audio271476.this.cacheTask.activity = Audio271476.this;
            Audio271476.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio271476.this.cacheBound = false;
            // With the service reference gone, cacheFileExists returns false and the long-press
            // cache actions take their startService fallback.
            Audio271476.this.cacheSession = null;
            Audio271476.this.cacheService = null;
        }
    };
    /**
     * Blink for the paused state: each tick toggles the current-time label. It is started on
     * Paused and stopped on Preparing, Stopped, Playing and in onDestroy, each stop leaving the
     * label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio271476.this.currentTimeView != null) {
                if (Audio271476.this.blinkVisible) {
                    Audio271476.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio271476.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio271476.this.blinkVisible = Audio271476.this.blinkVisible ? false : true;
            }
        }
    });
    /**
     * Refreshes the seek bar and the current-time label from the service. It reposts itself 1000
     * ms later only while the service reports playing, so the loop ends by itself on pause or
     * stop; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio271476.this.audioService != null && Audio271476.this.seekBar != null) {
                int currentPosition = Audio271476.this.audioService.getPosition();
                if (currentPosition != -1) {
                    Audio271476.this.seekBar.setProgress(currentPosition);
                    Audio271476.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    Audio271476.this.seekBar.setProgress(currentPosition);
                    Audio271476.this.setCurrentTimeText("0:00");
                }
                if (Audio271476.this.audioService.isPlaying()) {
                    Audio271476.this.seekBar.postDelayed(Audio271476.this.progressUpdater, 1000L);
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable accepts the track resources. It decides whether the playlist
     * goes through the playlist manager, whether onRestart reloads or expands, and whether onStop
     * saves the list.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. Each LOADED or EXPANDED broadcast replaces it, and it may be
     * the very object the service is playing.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Request to start the first track once both a playlist and the service exist; whichever of
     * onServiceConnected and setupAdapter sees both first consumes it.
     */
    private boolean startPending;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receivers are registered in onStart and unregistered in onStop; a null field means the
     * receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheStateTask cacheTask;
    /**
     * Set when the system retains state over a configuration change; onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * Last text put in the title view. It is saved with the instance state, restored in onCreate,
     * and compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Refresh action from the options menu, or null before the menu is built or when refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spin is requested before refreshMenuItem exists; onCreateOptionsMenu then starts
     * the spin, which clears the flag. It is saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * Background pass over the playlist that brings each cache entry's downloaded flag and state
     * into line with storage and the player, then redraws the list if anything changed.
     * cacheConnection starts it and onStop cancels it; the activity field must be set before
     * execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio271476 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            // Local copies keep the loop on one playlist and one service object even if the
            // activity fields are replaced while it runs.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // Readable storage is needed to keep a downloaded flag, and writable storage to
                // queue stored downloads again.
                boolean allow_streaming_cache = ExternalStorage.isReadable();
                boolean allow_download_cache = ExternalStorage.isWritable();
                if (audioService != null) {
                    // When the service plays another list, comparisons run against
                    // AudioItem.empty() instead of the service's current item.
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A downloaded flag survives only when storage is readable and the
                                // cached file still exists; otherwise it is cleared.
                                if (cacheItem.downloaded && !(allow_streaming_cache && activity.cacheFileExists(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With storage writable, a QUEUED entry is queued again, but
                                // only for downloadable, non-stream items. The arguments are the
                                // same as the context menu's download-without-autoplay entry.
                                if (allow_download_cache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current track of this list is reset to STOPPED,
                                    // since nothing is playing it.
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes the state the player reports:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A player
                            // that is neither leaves the entry unchanged. Example: an entry marked
                            // PLAYING whose track is current but now paused becomes PAUSED.
                            if (isPlayingPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int playlistCount2 = playlist.size();
                    for (int i2 = 0; i2 < playlistCount2 && !isCancelled(); i2++) {
                        AudioItem item2 = playlist.getItem(i2);
                        if (item2 != null) {
                            String fromUri2 = item2.uri;
                            if (activity.cacheService.containsItem(fromUri2) && activity.cacheService.getItem(fromUri2).downloaded
                                    && !(allow_streaming_cache && activity.cacheFileExists(fromUri2))) {
                                activity.cacheService.setDownloaded(fromUri2, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether the list needs a redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run, such as one stopped by onStop, skips the redraw even if entries
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds share text for one track: the title, then the non-empty album, artist and year in
     * parentheses, separated by commas; a remote item appends its URI after a space. Without a
     * title the URI alone is used. Example: title Song, no album, artist Ann, year 1999 gives
     * "Song (Ann, 1999)", which is then wrapped in the listening_to string. A null item wraps an
     * empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean baz = (album == null || album.length() <= 0) ? false : true;
                boolean bar = (artist == null || artist.length() <= 0) ? false : true;
                boolean foobar = (year == null || year.length() <= 0) ? false : true;
                if (baz || bar || foobar) {
                    nowPlaying = title + " (";
                    if (baz) {
                        nowPlaying = nowPlaying + album;
                        if (bar) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (foobar) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (bar) {
                        nowPlaying = nowPlaying + artist;
                        if (foobar) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (foobar) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String fromUri = item.uri;
                nowPlaying = (fromUri == null || fromUri.length() <= 0) ? "" : item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Applies a sound choice once WRITE_SETTINGS is allowed. requestCode is 1 ringtone, 2
     * notification or 3 alarm, and kind carries the track's list position. Without storage-write
     * permission it stores the pair and asks, showing an explanation dialog first when the system
     * recommends one; the answer returns through onRequestPermissionsResult under the same code.
     * With permission it applies the sound at once and clears the pair.
     */
    private void setRingtoneWithPermission(int requestCode, int kind) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestKind = kind;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button, which asks for the permission; -2, the
                        // negative button, and any other value drop the pending request.
                        switch (which) {
                            case -2:
                            default:
                                Audio271476.this.pendingRequestCode = -1;
                                Audio271476.this.pendingRequestKind = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio271476.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio271476.this.pendingRequestCode);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio271476.this.pendingRequestCode = -1;
                        Audio271476.this.pendingRequestKind = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Request code 3 maps to sound kind 4, the value getSoundTypeName and setItemAsSound use
        // for an alarm, while 1 and 2 map to themselves. Example: alarm chosen on row 5 calls
        // setItemAsSound(5, 4).
        switch (requestCode) {
            case 1:
                setItemAsSound(kind, 1);
                break;
            case 2:
                setItemAsSound(kind, 2);
                break;
            case 3:
                setItemAsSound(kind, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestKind = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing
     * maxCacheAgeMillis as the max-age extra. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent loadIntent = new Intent("com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.LOAD", null, this, Audio271476_PlaylistManager.class);
        loadIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(loadIntent);
    }

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they are saved with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, saved in onSaveInstanceState and reapplied each
     * time the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to fetch, and cleared when showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; the progress dialog's cancel and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null info. A later request for the
     * same URI skips the fetch and shows the dialog with empty stream info.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; its OK button and cancel clear it, and
     * onCreate reads it to pick a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Reads the stored repeat mode, which defaults to OFF when nothing is stored. The fallback to
     * the playlist's mode, then the service's, then OFF applies only when getSharedPreferences
     * returns null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        return result == null ? this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF : result;
    }

    /**
     * Maps a sound kind as used by setItemAsSound (1, 2 or 4) to its display name. Any other
     * value, 3 included, throws IllegalArgumentException, so callers must pass the kind and not
     * the request code.
     */
    private String getSoundTypeName(int sound) {
        switch (sound) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Same scheme as getRepeatMode, for the shuffle preference, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }
        return result == null ? this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : result;
    }

    /**
     * statusText is recorded before the view is touched, so the text is kept for saving even when
     * no title view is found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Last step of the info flow, reached from a metadata task's listener or directly. It clears
     * the running task and pending item, then on the handler removes the progress dialog (id 3),
     * fills the info fields and shows the info dialog (id 2). Artist, album and year are blanked
     * here each time, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio271476.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Null or empty info leaves out the stream section. Otherwise a non-empty song
                    // title goes under the track title after a blank line, and the status lines
                    // are built from the info's counters; a status of 0 gives the offline string.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Audio271476.this.trackInfoTitle = item.title;
                        Audio271476.this.trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            Audio271476.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio271476.this.trackInfoTitle = item.title;
                        }
                        Audio271476.this.trackInfoShoutcast = (info.status != 0 ? Audio271476.this.getString(R.string.metadata_status_online) : Audio271476.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio271476.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Audio271476.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Audio271476.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Audio271476.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio271476.this.trackInfoArtist = "";
                    Audio271476.this.trackInfoAlbum = "";
                    Audio271476.this.trackInfoYear = "";
                    Audio271476.this.trackInfoDescription = item.description;
                    Audio271476.this.trackInfoScrollY = 0;
                    Audio271476.this.showingTrackInfo = true;
                    Audio271476.this.showDialog(2);
                    // A live stream whose fetch gave null info has its URI remembered;
                    // isNewErrorHtml then returns false for it, so the next request shows the
                    // dialog without fetching.
                    if (info == null && item.type.isLive()) {
                        Audio271476.this.lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button for a mode. SHUFFLE only switches to the active tint and keeps the
     * current drawable; every other mode restores the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
     * stores the mode and shows msg if it is non-empty. Switching to SHUFFLE reorders this
     * playlist; the service's list is reordered only when there is no local playlist or
     * hasSameTracks reports a difference. commit writes the preference synchronously, so a later
     * getPlaylistMode reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = this.playlist != null ? servicePlaylist.hasSameTracks(this.playlist) : false;
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks drawable and tint for a repeat mode: the repeat-one drawable for ONE_TRACK and the
     * plain repeat drawable otherwise. ONE_TRACK and ALL_TRACKS end in the active tint, OFF and
     * any other mode in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, then updates the icon and the
     * preference that getRepeatMode reads later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows a message with OK and Cancel, both reporting to onClickListener, which tells them
     * apart by its which argument; back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when isActive is true and the service plays this screen's
     * playlist. Example: the service plays another list and isActive is true, so play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean isPlaying = isActive && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a URI that differs from lastErrorHtml; a null URI gives false.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(this.lastErrorHtml);
    }

    /**
     * Explains the need for WRITE_SETTINGS, then opens the system settings screen for this package
     * under request code 50; onActivityResult checks the permission again and resumes the stored
     * request. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestId, int kind) {
        this.pendingRequestCode = requestId;
        this.pendingRequestKind = kind;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                    default:
                        Audio271476.this.pendingRequestCode = -1;
                        Audio271476.this.pendingRequestKind = -1;
                        return;
                    case -1:
                        Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        requestIntent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                        Audio271476.this.startActivityForResult(requestIntent, 50);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio271476.this.pendingRequestCode = -1;
                Audio271476.this.pendingRequestKind = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control tints and applies them. An accentColor of -1 means none was given: the
     * active color then comes from the toolbar theme's primary text color when that attribute
     * resolves, else keeps its previous value. The inactive color is derived from the active one
     * under the toolbar theme, or equals it when no theme resolves. Shuffle and repeat start in
     * the inactive tint until their update methods recolor them for the mode.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int widgetTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (widgetTheme != 0) {
                Context wrapper = ThemeAttrs.getThemedContext(this, widgetTheme);
                int accent = ThemeAttrs.getPrimaryTextColor(wrapper);
                this.activeIconColor = accent;
            }
        } else {
            this.activeIconColor = accentColor;
        }
        this.inactiveIconColor = this.activeIconColor;
        int widgetTheme2 = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (widgetTheme2 != 0) {
            Context wrapper2 = ThemeAttrs.getThemedContext(this, widgetTheme2);
            int stateTint = ThemeAttrs.getInactiveColor(wrapper2, this.activeIconColor);
            this.inactiveIconColor = stateTint;
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeIconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Runtime WRITE_SETTINGS approval exists from API 23; earlier releases report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts SetRingtoneService to set the track at index as sound kind 1 (ringtone), 2
     * (notification) or 4 (alarm), after checks that each end with a long toast: external storage
     * must be mounted, a playlist must exist, the index must hold an item, the item must not be a
     * live stream, and a ringtone needs telephony. The intent carries the item, the playlist
     * folder and the kind.
     */
    private void setItemAsSound(int index, int kind) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                // An out-of-range index gives null and falls through to the could-not-get-item
                // toast.
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && kind == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", kind);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise phone type 0 (PHONE_TYPE_NONE)
     * means none. The result hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * The label is looked up lazily and kept; onStop does not drop it, unlike trackTitleView and
     * seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271476_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A tap plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Example: alarm on row 4 is group 3, id 4. An invalid
     * position gets no entries, and a null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries of groups 11 to 19, for a cacheable track that is not live.
            if (item != null && item.isCacheable() && !item.type.isLive()) {
                // A row counts as current only when the service plays this playlist and the row is
                // its current index; the paused flag is read only then, which guarantees
                // audioService is not null.
                boolean current = isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
                addCacheEntries(menu, position, item.uri, this.cacheService, current, current && this.audioService.isPaused());
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from a stop: for an expandable playlist it refreshes the ad and acts on the manager's
     * status, expanding again when EXPANDED or reloading the stored file with the 24-hour limit
     * when SAVED; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus playlistStatus = Audio271476_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(INFO_EXPIRY_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, then obtains the playlist along one of three paths that depend on the playlist
     * manager's status and on expandability.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271476_activity_title);
        // The stub is replaced by the controls layout; an inflated id of -1 (View.NO_ID) keeps the
        // inflated root's own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required; the layout manager is kept so saveListPosition and
        // setupAdapter can save and restore the scroll row.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // On recreation, a metadata fetch in progress or an info dialog on screen makes
        // trackInfoPending true, which decides the max age below.
        if (savedInstanceState != null) {
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = this.pendingTrackItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingRequestKind = savedInstanceState.getInt("PendingRequestKind", -1);
        } else {
            trackInfoPending = false;
        }
        this.startPending = false;
        // Three paths: with the manager idle and the list expandable, ask it to load the stored
        // list; with the manager idle and the list fixed, build the list from resources now and
        // attach it; with the manager busy, wait for its broadcast and spin if it is expanding.
        if (!Audio271476_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271476_track_types, R.array.Audio271476_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With an info dialog showing or pending the max age is 0, otherwise 24 hours.
                long cacheMillis = (!this.showingTrackInfo && !trackInfoPending) ? INFO_EXPIRY_MILLIS : 0L;
                loadPlaylist(cacheMillis);
            } else {
                // A fixed playlist is built straight from the four string arrays with the stored
                // shuffle and repeat modes, so the list appears without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio271476/playlist_754665_591227_271476";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio271476_track_files, R.array.Audio271476_track_titles, R.array.Audio271476_track_descriptions, R.array.Audio271476_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271476_track_types, R.array.Audio271476_track_files);
            }
            if (Audio271476_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, bottom);
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for theme-derived tints until onToolbarSwatchReady supplies a text color.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info view, whose OK button or cancel
     * clears showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel stops a
     * running fetch and removes the dialog so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog2, int which) {
                        Audio271476.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        Audio271476.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        if (Audio271476.this.trackInfoTask != null) {
                            Audio271476.this.trackInfoTask.cancel(true);
                            Audio271476.this.trackInfoTask = null;
                            Audio271476.this.pendingTrackItem = null;
                            Audio271476.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding the heading, divider and text of each
     * empty section. Preparing dialog 3 starts the fetch for pendingTrackItem, whose listener ends
     * in showTrackInfo; without an item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The stored offset is applied through post, so it runs after the current
                        // pass once the new text is in place.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio271476.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams: a URI not recorded as failed is queried with MetadataTask; a
                // recorded one shows at once with empty stream info.
                if (item.type.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo si) {
                                Audio271476.this.showTrackInfo(item, si);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    MetadataTask.Listener listener2 = new MetadataTask.Listener() {
                        @Override
                        public final void onShoutcastInfo(ShoutcastInfo si) {
                            Audio271476.this.showTrackInfo(item, si);
                        }
                    };
                    // Assets are opened relative to the playlist folder. Example: folder "music"
                    // and uri "a.mp3" open "music/a.mp3"; with a null or empty folder, "a.mp3". If
                    // the asset cannot be opened, the dialog still appears, with null info.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener2);
                        this.trackInfoTask = assetTask;
                        try {
                            String trackUrlOrPath = item.uri;
                            String folder = this.playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUrlOrPath : trackUrlOrPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio271476.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live track is fetched by RemoteMetadataTask from its URI.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener2);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio271476.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Colors from the toolbar swatch: a bgColor of -1 leaves the controls' background as it is,
     * and textColor goes to applyTheme, where -1 again means theme-derived tints.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarBackgroundColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Saves every value onCreate restores. The info scroll offset is read from the dialog only
     * while it shows; otherwise the key is omitted and the restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingRequestKind", this.pendingRequestKind);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here lets setupAdapter scroll back to the same row whenever the list is attached
        // again.
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Brings the seek area up to date from the service. The bar is disabled unless the service
     * plays this playlist; then its max becomes the track duration, position and both times are
     * shown (-1 shows "0:00"), the title is refilled when trackTitleView was dropped, and the
     * once-a-second updater starts while playing.
     */
    private void updateProgressUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    if (this.trackTitleView == null) {
                        // trackTitleView is null after playTrack or onStop, which marks the title
                        // as needing a refill from the service.
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int stream = this.audioService.getDuration();
                    if (stream != -1) {
                        setTotalTimeText(TimeFormat.format(stream));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call. A drag seeks only while the service
                // plays this playlist, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio271476.this.audioService != null) {
                            if (Audio271476.this.isPlayingPlaylist()) {
                                Audio271476.this.audioService.seekTo(progress);
                            }
                            Audio271476.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * True when the service is known and its playlist matches this screen's; most controls and all
     * player broadcasts check it.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * The list is placed in the manager's static holder before the SAVE intent goes out; the
     * intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.SAVE", null, this, Audio271476_PlaylistManager.class);
        saveIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio271476_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public void onClick(View view) {
        int currentIndex;
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its current index, or index 0
            // without a playlist. Unlike playTrack, this path does not change autoplay.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    playIntent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move this list's selection and redraw the rows, or toast when there is no
                // playlist.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast; the
                // repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Inflates the list menu. Share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or
     * removed; refresh is kept only when needRefreshAction is set, and a spin requested earlier
     * starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu also
     * reflects changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (!(shuffleMenuItem == null || (subMenu = shuffleMenuItem.getSubMenu()) == null)) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            int defaultResId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem item = subMenu.findItem(defaultResId);
            if (item != null) {
                item.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode2 = getRepeatMode();
                int repeatResId;
                switch (mode2) {
                    case OFF:
                        repeatResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubItem = repeatSubMenu.findItem(repeatResId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions; superHandled true ends handling here, and false passes the item to the parent.
     * The repeat entries do nothing and fall through when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean superHandled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                superHandled = true;
                break;
            // Refresh saves the list position, then expands again from resources;
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                superHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    superHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    superHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    superHandled = true;
                    break;
                }
                break;
            // Share text comes from the service's now-playing text, plus a remote item's URI, when
            // the service has a track; else from this playlist's current item; else the app name.
            // Example: a service whose text equals no_track and whose item is local leaves the
            // text empty, so the app name is shared.
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    AudioItem currentItem2 = this.playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem2);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                superHandled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                superHandled = true;
                break;
        }
        return superHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Spins the refresh action by expanding its action view, or records the request when the menu
     * is not built yet.
     */
    private void startRefreshSpin() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Collapses a shown spin and drops any recorded request.
     */
    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Dispatches long-press entries by group id, with the item id as row position; an entry whose
     * flag is off is still consumed. Groups 11 and 12 download with or without autoplay, 13
     * cancels a download, 14 and 15 play, 16 and 17 pause or stop the service's current row of
     * this list, 18 rewinds, and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (this.allowRingtone) {
                        // Setting a sound needs WRITE_SETTINGS first; the storage permission is
                        // then checked inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (this.allowNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (this.allowAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (this.allowShare) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                String nowPlaying = getNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Info: the item is stored for onPrepareDialog(3), which starts the fetch once the
                // progress dialog appears.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(index);
                        if (item3 != null) {
                            item3.type.isLive();
                            this.pendingTrackItem = item3;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item4 = this.playlist.getItem(index);
                        if (item4 != null && item4.isCacheable() && !item4.type.isLive()) {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes out as a DOWNLOAD intent to AudioCacheService with the URI and
                            // AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item4.uri, false, true);
                            } else {
                                Intent intent3 = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item4.uri);
                                intent3.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
                                startService(intent3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item5 = this.playlist.getItem(index);
                        if (item5 != null && item5.isCacheable() && !item5.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item5.uri, false, false);
                            } else {
                                Intent intent4 = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item5.uri);
                                intent4.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
                                startService(intent4);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry is consumed
                    // and nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item6 = this.playlist.getItem(index);
                        if (item6 != null) {
                            this.cacheService.cancelDownload(item6.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this list; any other row is consumed silently.
                    if (this.audioService != null && this.playlist != null && (isPlayingPlaylist() && this.playlist.isCurrentIndex(index))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && (isPlayingPlaylist() && this.playlist.isCurrentIndex(index))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewind: the current row of this list also seeks the player to 0, and any row
                    // has its stored cache progress reset when the cache service is bound.
                    // Example: a non-current row with no cache service bound changes nothing and
                    // skips the redraw.
                    if (this.audioService != null && this.playlist != null) {
                        boolean dosomething = false;
                        if (isPlayingPlaylist() && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            dosomething = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            dosomething = true;
                        }
                        if (dosomething) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item7 = this.playlist.getItem(index);
                        // Delete goes to the bound cache service, or as a DELETE intent to
                        // AudioCacheService when it is not bound.
                        if (item7 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item7.uri);
                            } else {
                                Intent intent5 = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item7.uri);
                                startService(intent5);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Connects to the services and broadcasts each time the activity becomes visible. The binds
     * are skipped while bound or binding, and the cache service is bound in the same step. Each
     * receiver is registered only when its field is null, so an onStart after onStop registers
     * fresh ones.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.melvivan.musikpilihan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the bind intent.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, filter);
            }
        }
        // The seek area shows whatever state is known now; onServiceConnected repeats the update
        // once the service is bound.
        updateProgressUi();
    }

    /**
     * Cancels a running metadata fetch, forgets the service and stops the blink.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters all receivers, drops
     * cached views so they are looked up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio271476_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still pending is unbound as well, so the connection does not stay registered
        // after the stop.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to this activity's
     * private preferences (mode 0 is MODE_PRIVATE), together with the playlist's player state and
     * current index; setupAdapter scrolls back to the row.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects and plays the track at index: the service gets this playlist, start index 0 and
     * autoplay off, then a PLAY intent carrying the index. Nothing is sent without an adapter item
     * or a service. Dropping trackTitleView makes updateProgressUi refill the title, and when the
     * service is not bound the same play intent is used to bind it.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Starts a full expansion: a playlist built from an expander carrying only the id, load mode
     * and stored modes is published as the manager's current list, then EXPAND names the four
     * resource arrays and the file, with SAVE_AFTER_EXPANDING set. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271476_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio271476/playlist_754665_591227_271476";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio271476_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271476_track_files);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271476_track_titles);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271476_track_descriptions);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271476_track_types);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Attaches this playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the saved row (0 when none is saved).
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271476));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different list; a service paused on this list keeps its position. Either way the
            // request is consumed.
            if (this.startPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.startPending = false;
            }
        }
    }

    /**
     * True when the cache service is bound, the URI is non-empty, and the local path the service
     * reports for it exists as a file; the reconcile pass uses this to keep or clear downloaded
     * flags.
     */
    boolean cacheFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getLocalPath(uri)).exists();
    }

    // Hands a reloaded playlist to the service, keeping the service's current track selected when it is in the new list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // When the service already holds this screen's own object, its index is left as it
                // is; otherwise the service's list must match the new one, or the hand-over is
                // abandoned.
                if (!oldPlaylist.sameAs((Object) this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current track is located in the new list: the old index is
                    // reused while it still points at that track, else the item is searched, then
                    // its URI. Example: not found at old index 3, found by URI at 5, gives index
                    // 5. The index is applied only if isValidIndex accepts it.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldItem = this.audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes the service's current playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Return from the WRITE_SETTINGS screen (request code 50): if it is now allowed and a request
     * waits, it resumes through setRingtoneWithPermission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestKind != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestKind);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestKind = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission answers for codes 1 to 3: a grant (0) sets the waiting track as ringtone,
     * notification or alarm (kind 4). Any answer, granted or not and for any code, clears the
     * pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(this.pendingRequestKind, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(this.pendingRequestKind, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(this.pendingRequestKind, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestKind = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Follows player broadcasts; each one is ignored unless the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio271476.this.isPlayingPlaylist()) {
                if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
                    AudioService.PlaybackState playbackState;
                    // A missing or unknown state name aborts the update: valueOf throws
                    // NullPointerException or IllegalArgumentException, both RuntimeExceptions.
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                    } catch (RuntimeException e) {
                        return;
                    }
                    // Preparing shows the new title, the pause button and a steady "0:00". Stopped
                    // resets progress, shows play and blanks the title unless it is no_track.
                    // Playing refreshes the seek area, which restarts the updater. Paused shows
                    // play and starts the blink.
                    switch (playbackState) {
                        case Preparing:
                            if (Audio271476.this.audioService != null) {
                                Audio271476.this.setTrackTitle(Audio271476.this.audioService.getNowPlayingText());
                            }
                            Audio271476.this.updatePlayPauseButtons(true);
                            if (Audio271476.this.blinkTimer != null && Audio271476.this.currentTimeView != null) {
                                Audio271476.this.blinkTimer.stop();
                                Audio271476.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio271476.this.seekBar != null) {
                                Audio271476.this.seekBar.setProgress(0);
                            }
                            Audio271476.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio271476.this.seekBar == null) {
                                Audio271476.this.seekBar = (SeekBar) Audio271476.this.findViewById(R.id.seekbar);
                            }
                            if (Audio271476.this.seekBar != null) {
                                Audio271476.this.seekBar.setProgress(0);
                            }
                            Audio271476.this.setCurrentTimeText("0:00");
                            Audio271476.this.updatePlayPauseButtons(false);
                            if (Audio271476.this.blinkTimer != null && Audio271476.this.currentTimeView != null) {
                                Audio271476.this.blinkTimer.stop();
                                Audio271476.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio271476.this.statusText != null && !Audio271476.this.statusText.equals(Audio271476.this.getString(R.string.no_track))) {
                                Audio271476.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio271476.this.updateProgressUi();
                            Audio271476.this.updatePlayPauseButtons(true);
                            if (Audio271476.this.blinkTimer != null && Audio271476.this.currentTimeView != null) {
                                Audio271476.this.blinkTimer.stop();
                                Audio271476.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio271476.this.updatePlayPauseButtons(false);
                            if (Audio271476.this.blinkTimer != null) {
                                Audio271476.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows so they reflect the new player state.
                    RecyclerView.Adapter adapter = Audio271476.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek positions from the service move the bar and the time label only while
                    // the bar is held.
                    if (Audio271476.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
                        Audio271476.this.seekBar.setProgress(seekPosition);
                        Audio271476.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. When the service is stopped and the title shows
                    // something other than no_track, the new text is replaced by an empty one.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio271476.this.getString(R.string.no_track);
                    } else if (Audio271476.this.audioService != null && Audio271476.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio271476.this.statusText != null && !Audio271476.this.statusText.equals(Audio271476.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio271476.this.setTrackTitle(nowPlaying);
                } else if ("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // A service error message replaces the title text; a null message leaves it.
                    if ("com.melvivan.musikpilihan.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio271476.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Download and play: a track of this list that the cache service announces with
            // AUTOPLAY plays as the long-press Play entry plays it.
            int index = Audio271476.this.playlist != null ? Audio271476.this.playlist.indexOf(intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
            // A negative index, including the -1 used when there is no playlist, plays nothing.
            if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0) {
                Audio271476.this.playTrack(index);
            }
        }
    }

    /**
     * Receives the playlist manager's answers and installs each new playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingOldPlaylist = true;
            String action = intent.getAction();
            if ("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service exists and
                // holds either no list or a list matching the old one. Example: no service gives
                // false, so the direct hand-over below is skipped.
                if (Audio271476.this.audioService == null || (Audio271476.this.audioService.getPlaylist() != null && !Audio271476.this.audioService.getPlaylist().matches(Audio271476.this.playlist))) {
                    isPlayingOldPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio271476.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271476.this.getPlaylistMode();
                Playlist newPlaylist = Audio271476_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes the stored modes, is synced into the service, shown and
                    // saved back to file; when the service was on the old list it is handed over
                    // directly again, so the service holds this exact object.
                    Audio271476.this.playlist = newPlaylist;
                    Audio271476.this.playlist.repeatMode = repeatMode;
                    Audio271476.this.playlist.shuffleMode = shuffleMode;
                    Audio271476.this.syncServicePlaylist(Audio271476.this.playlist);
                    Audio271476.this.setupAdapter();
                    Audio271476.this.updateShuffleIcon(Audio271476.this.getPlaylistMode());
                    Audio271476.this.updateRepeatIcon(Audio271476.this.getRepeatMode());
                    Audio271476.this.savePlaylistToFile();
                    if (isPlayingOldPlaylist) {
                        Audio271476.this.audioService.setPlaylist(Audio271476.this.playlist);
                        Audio271476.this.audioService.startIndex = 0;
                    }
                    Audio271476.this.updateProgressUi();
                    // The blink restarts when the service is paused on this list.
                    if (Audio271476.this.audioService != null && Audio271476.this.isPlayingPlaylist() && Audio271476.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio271476.this.blinkTimer != null) {
                        Audio271476.this.blinkTimer.start();
                    }
                }
            } else if ("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored file, so the list is expanded from resources instead.
                Audio271476.this.expandPlaylist();
            } else if ("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, without the save, since the expand request carried
                // SAVE_AFTER_EXPANDING, and ending the refresh spin even when no list came back.
                if (Audio271476.this.audioService == null || (Audio271476.this.audioService.getPlaylist() != null && !Audio271476.this.audioService.getPlaylist().matches(Audio271476.this.playlist))) {
                    isPlayingOldPlaylist = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio271476.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio271476.this.getPlaylistMode();
                Playlist newPlaylist3 = Audio271476_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist3 != null) {
                    Audio271476.this.playlist = newPlaylist3;
                    Audio271476.this.playlist.repeatMode = repeatMode2;
                    Audio271476.this.playlist.shuffleMode = shuffleMode2;
                    Audio271476.this.syncServicePlaylist(Audio271476.this.playlist);
                    Audio271476.this.setupAdapter();
                    Audio271476.this.updateShuffleIcon(Audio271476.this.getPlaylistMode());
                    Audio271476.this.updateRepeatIcon(Audio271476.this.getRepeatMode());
                    if (isPlayingOldPlaylist) {
                        Audio271476.this.audioService.setPlaylist(Audio271476.this.playlist);
                        Audio271476.this.audioService.startIndex = 0;
                    }
                }
                Audio271476.this.stopRefreshSpin();
            } else if ("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusValueName = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
                    if (statusValueName != null) {
                        // Only ERROR_EXPANDING needs action, stopping the spinner; a status name
                        // that is not a PlaylistStatus constant makes valueOf throw.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValueName);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                Audio271476.this.stopRefreshSpin();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
