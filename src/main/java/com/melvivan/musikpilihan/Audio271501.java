/*
 * Shows an audio playlist with toolbar playback controls, and drives a bound playback service and
 * a bound cache service by sending them start-service intents and reacting to their broadcasts.
 * onStart binds both services and registers four receivers. onStop saves an expandable playlist,
 * cancels background work, unbinds the services and unregisters the receivers. The playlist is
 * either built from resource arrays in onCreate, or loaded and expanded by
 * Audio271501_PlaylistManager and delivered through PlaylistManagerReceiver; either way it is then
 * handed to the playback service. Playback controls act on the service only while
 * isPlayingCurrentPlaylist holds, and otherwise only move the local selection. Shuffle and repeat
 * modes live in shared preferences, while track-info dialogs and permission requests keep their
 * state in fields that are saved across recreation.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is its own listener for the toolbar buttons and for the row taps and long presses
 * reported by PlaylistAdapter, so refreshAdapter passes this instance three times when it creates
 * the adapter.
 */
public class Audio271501 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Named preferences file that holds only the shuffle and repeat modes. The list position,
     * player state and current track index go to getPreferences instead, through savePreferences,
     * and refreshAdapter reads the list position back from that store.
     */
    private static final String PREFS_NAME = "com.melvivan.musikpilihan.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * PLAYER_TYPE below holds the same key string, so both constants name one extra; every intent
     * in this class sets it to 0.
     */
    private static final String PLAYER_TYPE_KEY = "com.melvivan.musikpilihan.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX = "com.melvivan.musikpilihan.extra.TRACK_INDEX";
    private static final String PLAYLIST_FILENAME = "Audio271501_playlist.json";
    private static final String CACHE_FILENAME = "Audio271501_cache.dat";
    private static final String PLAYER_TYPE = "com.melvivan.musikpilihan.extra.PLAYER_TYPE";
    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE and named by getTypeName. Any other
     * value makes getTypeName throw.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Request code for the system write-settings screen. It differs from the permission request
     * codes 1 to 3, so onActivityResult can recognise the return from that screen.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Equal to the CONTEXT_MENU_RINGTONE, NOTIFICATION and ALARM group ids, which lets a menu
     * group id be used directly as the permission request code and be switched on in
     * checkPermissionAndSet and onRequestPermissionsResult.
     */
    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Context menu group ids: the group picks the action and the item id carries the playlist
     * position, as set in onCreateItemContextMenu.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ALL = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_MARK_AS_UNPLAYED = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog; they are a
     * separate namespace from the menu groups.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int EXAMINING_TRACK_INFO_DIALOG = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_LAST_BAD_SHOUTCAST_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_CURRENT_TRACK_INFO_TASK = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String EXTRA_PENDING_REQUEST_ARG = "PendingRequestArg";
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * secondaryColor is always reassigned by applyThemeColors, and primaryColor whenever that
     * method finds a color. After that, primaryColor tints the active controls and the indicators
     * of modes that are on, and secondaryColor tints indicators of modes that are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is set only when the connection arrives, while serviceStarted is set as soon as
     * a bind is requested. Together they keep onStart from binding twice and let onStop unbind a
     * binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * True when the track arrays need expansion by the playlist manager; the playlist then arrives
     * by broadcast, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheSession cacheServiceHolder;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text given to setTrackTitle; it is saved in the bundle and compared with no_track
     * by the service receiver.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    int themeColor = -1;
    /**
     * A value of -1 means no request is pending. Otherwise these hold the menu group and playlist
     * position while a permission dialog, the settings screen or a recreation of the activity is
     * in progress; both are saved in the bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * These gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean shareMenuVisible = true;
    private int displayRotation = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Checked in onServiceConnected and refreshAdapter, each of which plays track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    // Track info
    private MetadataLoaderTask metadataTask;
    /**
     * True while the info dialog is open. It is restored from the bundle so onPrepareDialog can
     * refill the dialog after recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity can
     * restart the fetch, and it also selects the playlist max age in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Root of the inflated info layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose Shoutcast lookup gave null. isNewTrack skips the query for
     * that URI. The field is volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    private boolean blinkOn = false;
    /**
     * Created during field initialisation, so it is tied to the thread that builds the activity;
     * runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * When the service connects, the activity and the service settle on one shared playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceRef carries the service instance; the cast ties this connection
            // to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // bindSeekBar runs after audioService is set, because it reads the position and
            // duration from the service.
            bindSeekBar();
            // Restarts the blinking time label when the reconnected service is paused on this
            // playlist.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // A service playlist that is non-empty and matches this one is adopted, so the
            // activity and the service share one instance with its current index. A null or empty
            // service playlist is replaced by ours. A non-empty playlist that does not match is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // Handing over the playlist does not start it: auto start is turned off and
                    // startIndex reset to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Plays the first track if a start was requested before the service was bound.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators come from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The cache service loads its cache file and then starts a pass over the playlist's cache
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache is loaded before the task is created, because MetadataLoaderTask copies
            // playlist, audioService and cacheService in its constructor. If the playback service
            // has not connected yet, the task runs its branch that only checks downloaded files.
            cacheService.loadCache(CACHE_FILENAME);
            metadataTask = new MetadataLoaderTask(Audio271501.this);
            metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService sends later downloads and deletes through service intents
            // instead of direct calls.
            cacheServiceBound = false;
            cacheServiceHolder = null;
            cacheService = null;
        }
    };
    // Shows and hides the time elapsed label
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label. blinkOn starts false, so the first tick hides it, the
            // next shows it, and so on, while the service is paused.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    // Update the playback progress.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service is playing, so the loop ends at
            // pause or stop and bindSeekBar starts it again. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio271501.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271501_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Continues a pending ringtone request once the system settings screen returns.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. If writing is now allowed, the
        // pending request goes through checkPermissionAndSet, which may still ask for storage
        // permission. If it is still refused, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    checkPermissionAndSet(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles clicks for the playback controls
    @Override
    public void onClick(View view) {
        // Playback buttons send intents to the service, and the UI changes later through
        // STATE_CHANGED broadcasts. Shuffle and repeat change preferences immediately.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The local playlist is handed to the service on every press, and TRACK_INDEX is
                // the playlist's current index, or 0 with no playlist, so play starts at the
                // selected row.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio271501.this, audioService.getClass());
                    int trackPosition = 0;
                    if (playlist != null) {
                        trackPosition = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra(TRACK_INDEX, trackPosition);
                    playIntent.putExtra(PLAYER_TYPE, 0);
                    startService(playIntent);
                    String eventName = Audio271501.this.getAnalyticsEventName();
                    String title = Audio271501.this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio271501.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio271501.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing another playlist or none, only the local selection
                // moves and the list redraws its highlight; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio271501.this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio271501.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio271501.this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio271501.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states; any mode other than SEQUENTIAL is treated as
                // on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, Audio271501.this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, Audio271501.this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio271501.this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio271501.this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, Audio271501.this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist position. An item id of -1, or
     * an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Without write-settings permission the user is asked first; the group id and
                // position are stored as pending so the flow can resume in onActivityResult.
                case CONTEXT_MENU_RINGTONE:
                    if (this.showRingtoneMenu) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(CONTEXT_MENU_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (this.showNotificationMenu) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(CONTEXT_MENU_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (this.showAlarmMenu) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(CONTEXT_MENU_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                        }
                    }
                    break;
                // The shared text comes from buildTrackLabel, with the app name as a fallback; a
                // missing item or playlist only shows a toast.
                case CONTEXT_MENU_SHARE:
                    if (this.showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String sharedText = buildTrackLabel(trackItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else {
                                Toast.makeText(Audio271501.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio271501.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only the item is stored and the progress dialog shown; onPrepareDialog for that
                // dialog starts the actual fetch.
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            boolean isHttpStream = trackItem.type.isLive();
                            pendingTrackItem = trackItem;
                            Audio271501.this.showDialog(EXAMINING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Live or non-cacheable items are skipped. The bound cache service is called
                // directly, and when it is not bound a DOWNLOAD intent with AUTOPLAY false does
                // the same work.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable()) {
                                if (!trackItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(trackItem.uri, false, false);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null, Audio271501.this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // The intent path sets AUTOPLAY true; AudioCacheServiceReceiver then plays the
                // track when the cache service broadcasts it with that flag.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable()) {
                                if (!trackItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(trackItem.uri, false, true);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null, Audio271501.this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    String eventName = Audio271501.this.getAnalyticsEventName();
                                    String title = Audio271501.this.getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Cancelling works only through the bound cache service; without it nothing
                // happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                // Deletes through the bound service, or through a DELETE intent when the service
                // is not bound.
                case CONTEXT_MENU_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE", null, Audio271501.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // If the item is the service's current track, playback is rewound to 0 and its
                // cached progress reset. Otherwise only the cached progress is reset, which needs
                // the cache service. The list is redrawn only when something changed.
                case CONTEXT_MENU_MARK_AS_UNPLAYED:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        boolean startPlayback = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                startPlayback = true;
                            }
                        }
                        if (startPlayback) {
                            // This is the current track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Play and Play all both start the chosen position through playTrack.
                case CONTEXT_MENU_PLAY:
                    this.playTrack(index);
                    String eventName = Audio271501.this.getAnalyticsEventName();
                    String title = Audio271501.this.getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PLAY_ALL:
                    this.playTrack(index);
                    eventName = Audio271501.this.getAnalyticsEventName();
                    title = Audio271501.this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the item is the current track of the playlist the
                // service is playing.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio271501.this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio271501.this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The order matters: the controls stub is inflated before its buttons are looked up, the
     * playlist source is chosen before any service connects, and colors are applied last, once the
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271501_activity_title);
        // Inflate the playback controls.
        ViewStub toolbarControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (toolbarControlsStub != null) {
            toolbarControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout; if inflation yields
            // nothing, the stub is hidden.
            toolbarControlsStub.setInflatedId(View.NO_ID);
            View toolbarControls = toolbarControlsStub.inflate();
            if (toolbarControls == null) {
                toolbarControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // notifyDataSetChanged does not force a relayout of its parent.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor starts at -1 and is filled once from AppUtils.getAppNameResId; the share
        // paths pass it to AppUtils.getAppName for the fallback text.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }
        boolean isFetchingTrackInfo = false;
        // A restored pendingTrackItem means a fetch was running when the activity was destroyed;
        // isFetchingTrackInfo then changes the max age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_SHOUTCAST_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_CURRENT_TRACK_INFO_TASK);
            if (pendingTrackItem != null) {
                isFetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt(EXTRA_PENDING_REQUEST_CODE, -1);
            pendingRequestArg = savedInstanceState.getInt(EXTRA_PENDING_REQUEST_ARG, -1);
        }
        // Any restored start request is dropped; only onServiceConnected and refreshAdapter act on
        // this flag.
        pendingRefresh = false;

        // If the manager is not already working, an expandable playlist is loaded from its saved
        // file and a plain one is built from resources here.
        if (!Audio271501_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271501_track_types,
                    R.array.Audio271501_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 while an info dialog or fetch is being restored, and otherwise
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMilliseconds = 0;
                if (!this.showingTrackInfo && !isFetchingTrackInfo) {
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000;  // 24 hours
                }
                this.loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Normal case: use existing playlist of audio items
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio271501/playlist_754665_591227_271501";
                // Builds the playlist from the files, titles, descriptions and types arrays, with
                // the stored modes, and shows it at once; the service receives it in
                // onServiceConnected.
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(
                        this,
                        R.array.Audio271501_track_files,
                        R.array.Audio271501_track_titles,
                        R.array.Audio271501_track_descriptions,
                        R.array.Audio271501_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getShuffleMode();
                tracksExpander.repeatMode = this.getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshAdapter();
            }
        }
        else {
            // While the manager is busy, no new load is started and the playlist arrives through
            // PlaylistManagerReceiver. On a first start the flags are computed here; after
            // recreation they come from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271501_track_types,
                        R.array.Audio271501_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio271501_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Note the current rotation of the device
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        
        // Apply theme colors
        this.applyThemeColors(-1);
    }
    
    /**
     * Managed dialogs: the platform calls onCreateDialog once per id and onPrepareDialog before
     * each showing, and it reshows them after recreation, which is why their content lives in
     * fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case SHOW_TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertBuilder
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog.
                                Audio271501.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio271501.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case EXAMINING_TRACK_INFO_DIALOG:
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates a fresh one and onPrepareDialog starts a new fetch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(EXAMINING_TRACK_INFO_DIALOG);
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
	 * Share is always shown as an action icon. The refresh item stays only when needRefreshAction
	 * is set, and a refresh animation requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false as the third argument to the base class overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
    /**
     * Cancels a running info fetch and stops the blink timer so neither touches the destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
        }
    }

    /**
     * Items left unhandled here fall through to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the manager rebuilds the playlist, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh:
                this.savePreferences();
                expandPlaylist();
                String eventName = Audio271501.this.getAnalyticsEventName();
                String title = Audio271501.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Always answers with a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // When the service has a track, its now-playing text is used, with the URI added for
            // remote items. Otherwise the local current item's label is used, and the app name is
            // the last fallback. For example, now-playing text "T" on a remote item gives
            // listening_to("T") followed by a space and the URI.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                            sharedText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (sharedText.length() > 0) {
                                sharedText = sharedText + " ";
                            }
                            sharedText = sharedText + nowPlayingItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        sharedText = buildTrackLabel(nowPlayingItem);
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio271501.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }
    
    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView infoLabel = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (infoLabel != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoLabel.setText(trackInfoTitle);
                    }
                    else {
                        infoLabel.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, Shoutcast and description follow one pattern: heading,
                // divider and text are shown when the string is non-empty and set to GONE
                // otherwise, so empty sections take no space.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                infoLabel = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setText(trackInfoArtist);
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                infoLabel = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setText(trackInfoAlbum);
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                infoLabel = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setText(trackInfoYear);
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                infoLabel = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setText(trackInfoShoutcast);
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                infoLabel = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setText(trackInfoDescription);
                        infoLabel.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out; this
                        // restores trackInfoScrollY after recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == EXAMINING_TRACK_INFO_DIALOG) {
            // The item is read from pendingTrackItem, which onContextItemSelected or the bundle
            // set.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams get Shoutcast stats unless this URI already failed, in which case
                // the info is shown at once with empty stats.
                if (trackItem.type.isLive()) {
                    if (this.isNewTrack(trackItem.uri) == true) {
                        this.pendingTrackItem = trackItem;
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                Audio271501.this.showTrackInfo(trackItem, shoutcastInfo);
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(callback);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            // Runs when the metadata is ready. It clears the fetch state, closes
                            // the progress dialog, falls back to the playlist title when the
                            // metadata has none, and opens the info dialog.
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(EXAMINING_TRACK_INFO_DIALOG);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            Audio271501.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                        }
                    };
                    // Bundled assets are read through a file descriptor, and other URIs by
                    // RemoteMetadataTask.
                    if (trackItem.isAsset() == true) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        currentTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            // With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3";
                            // with a null or empty folder it is the URI alone.
                            String audioFolder = this.playlist.folder;
                            String assetPath = fileName;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the basic info is shown from the
                            // playlist item instead.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio271501.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // With no pending item, for example after a cancel, the removal is posted so it
                // runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio271501.this.removeDialog(EXAMINING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(this.getShuffleMode() ==
                     Playlist.ShuffleMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * A grant sets the sound for the pending position. A denial does nothing, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaSound(this.pendingRequestArg, TYPE_RINGTONE);
                }
                break;
            case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaSound(this.pendingRequestArg, TYPE_NOTIFICATION);
                }
                break;
            case WRITE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaSound(this.pendingRequestArg, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }
    
    /**
     * On return to an expandable playlist, an EXPANDED status starts a new expansion and a SAVED
     * status loads the file with the 86,400,000 ms max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.refresh();
            
            PlaylistStatus playlistStatus = Audio271501_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;  // 24 hours
                this.loadPlaylist(maxAgeMilliseconds);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track-info and permission state that onCreate restores; the scroll position is
     * read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable(EXTRA_CURRENT_TRACK_INFO_TASK, this.pendingTrackItem);
        }
        outState.putString(EXTRA_LAST_BAD_SHOUTCAST_HTML, this.lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, this.progressStarted);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        
        outState.putString(EXTRA_STATUS_TEXT, this.statusText);
        outState.putInt(EXTRA_PENDING_REQUEST_CODE, this.pendingRequestCode);
        outState.putInt(EXTRA_PENDING_REQUEST_ARG, this.pendingRequestArg);
    }
    
    /**
     * The receivers are created only when null and are cleared in onStop, so each is registered
     * once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent playIntent = new Intent("com.melvivan.musikpilihan.audio.action.START", null, Audio271501.this, AudioService.class);
            playIntent.putExtra(PLAYER_TYPE_KEY, 0);
            // With bindService the intent reaches the service's onBind, not onStartCommand;
            // BIND_AUTO_CREATE creates each service if it is not running.
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        // This disables the seek bar unless audioService is set and holds this playlist.
        this.bindSeekBar();
    }

    /**
     * Undoes onStart in reverse: it saves the playlist, stops the cache pass, unbinds the services
     * and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            // The playlist is not saved while the manager is already saving or expanding it.
            boolean mustSavePlaylist = (Audio271501_PlaylistManager.isSavingOrExpanding(this) == false);
            if (mustSavePlaylist) {
                this.savePlaylist();
            }
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        
        // Unbind from service
        if (this.serviceBound || this.serviceStarted) {
            // serviceStarted alone also leads to an unbind, covering a bind that was requested but
            // has not connected.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and bindSeekBar look them up again on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * A primaryColor of -1 means no toolbar color is available; the controls are recolored either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout toolbarControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (toolbarControls != null) {
                toolbarControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(secondaryColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            String eventName = Audio271501.this.getAnalyticsEventName();
            String title = Audio271501.this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry carries the position as its item id. A null item still gets a generic header and
     * the sound entries, but no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with telephony.
                if (this.showRingtoneMenu && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.showNotificationMenu) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmMenu) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareMenu) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // The cache entries, for a cacheable track that is not live.
                if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                    // isCurrentTrack is true only when isPlayingCurrentPlaylist holds, which needs
                    // audioService to be non-null, so the isPaused call is reached only with a
                    // service.
                    boolean isCurrentTrack = (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
                    addCacheEntries(menu, position, trackItem.uri, cacheService, isCurrentTrack, isCurrentTrack && audioService.isPaused());
                }
            }
        }
    }

    // Shows the pause button while the current playlist is playing, the play button otherwise.
    private void updatePlayPauseButtons(boolean enabled) {
        // Exactly one of play and pause is visible; pause shows only while enabled is true and the
        // service holds this playlist.
        boolean showPause = (enabled && isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Sets up the seek bar and time labels from the service's current track.
    private void bindSeekBar() {
        // The seek bar is enabled only for this playlist. Its max and progress come from the
        // service in its own units, formatted by TimeFormat.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when trackTitleView is null; playTrack and onStop
                    // clear that field, so it is refreshed after a new track or a restart.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Restarts the once-a-second progress loop while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist plays; the time label
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Sets the ringtone once the storage permission is granted, asking for it if needed.
    private void checkPermissionAndSet(int requestCode, int index) {
        // The pending values are stored first so that the dialog callbacks and
        // onRequestPermissionsResult can find them.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first and OK
            // requests the permission with the pending code; Cancel, another button or dismissal
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio271501.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Maps the request code to a sound type: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4).
            switch (requestCode) {
                case WRITE_PERMISSION_REQUEST_RINGTONE:
                    setAsMediaSound(index, TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsMediaSound(index, TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM:
                    setAsMediaSound(index, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    // Asks the user to allow changing system settings before setting the ringtone.
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The request stays pending through the settings screen and resumes in onActivityResult.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where this package can be allowed to
                                // change system settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                                Audio271501.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 the ability to write settings is a normal permission, so it is reported as
     * granted; from API 23 it is checked at runtime.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists, the request is only recorded. For example, onCreate during
     * an expansion sets progressStarted, and onCreateOptionsMenu then calls this again to expand
     * the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Also clears a request that was only recorded, so a later menu creation does not start the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Turns the playback service's broadcasts into updates of the controls, seek bar and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist or none, so
            // another playlist does not drive these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
                    // The STATE extra must be a PlaybackState name; a broadcast with null or an
                    // unknown name is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (RuntimeException e) {
                        return;
                    }
                    // Paused blinks the time label, Playing rebinds the seek bar to restart
                    // progress, Preparing shows the new title at 0:00, and Stopped resets the
                    // controls.
                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // After a stop the title is cleared unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio271501.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so rows show the current
                    // track's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormat.format(newPosition));
                    }
                }
                else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. Non-empty text while stopped is cleared if the
                    // title already shows real text, so a stopped player does not show a stale
                    // title.
                    String trackTitle = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        trackTitle = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)) {
                    
                }
                else if ("com.melvivan.musikpilihan.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text.
                    String errorMessage = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered for DOWNLOADED and ALREADY_IN_CACHE. The index is -1 when there is no playlist or
     * the URI is not in it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download and play: a track of this list that the cache service announces with
            // AUTOPLAY plays as the long-press Play entry plays it.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0) {
                playTrack(index);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Takes playlists loaded or expanded by the manager, reapplies the stored modes, syncs the
     * service, and stops the refresh animation when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it says whether the service had no
                // playlist or the old one.
                boolean isCurrentPlaylist = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back; savePlaylist hands it to the manager first,
                    // since the SAVE intent carries only the filename.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the animation always ends with an
                // expansion.
                stopRefreshAnimation();
            }
            else if ("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melvivan.musikpilihan.Audio271501.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                String statusMessage = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(statusMessage);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track if it plays the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist, the new one is handed over directly. With one, the current
        // index is carried into the new playlist and the player state is copied before handing it
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                // When sameAs reports the service's list is the activity's own, the index lookup
                // is skipped. A service list that does not match the new one makes the method
                // return, leaving the service untouched.
                if (!currentPlaylist.sameAs(this.playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, that item is
                    // looked up in the new playlist, first as an item and then by URL. Without a
                    // current item the index becomes -1; when isValidIndex rejects the index, the new
                    // playlist keeps its own.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // For example, if the service's index 3 no longer holds its current item X and
                    // X is at position 5 of the new list, the new list's current index becomes 5.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over whether the service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
     * the saved first visible row.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, this.playlist, R.layout.audio_list_row_audio271501));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // This reads getPreferences, where savePreferences writes the list position, not the
            // PREFS_NAME file.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int savedHitListPosition = preferences.getInt(PREF_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedHitListPosition);
                }
            }

            // Start the first track if requested.
            if (this.pendingRefresh) {
                if (this.playlist != null) {
                    if (audioService != null) {
                        boolean isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
                        if (audioService != null) {
                            // Track 0 starts only when the service is stopped, or paused on
                            // another playlist. Without a service the flag stays set for
                            // onServiceConnected.
                            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                                this.playTrack(0);
                            }
                        }
                        this.pendingRefresh = false;
                    }
                }
            }
        }
    }

    // Starts playing the given track of the playlist.
    private void playTrack(int index) {
        // The current index is set before the adapter lookup, so both the list and the service see
        // the chosen track. Nothing is sent when the item or the service is missing.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem nowPlayingItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (nowPlayingItem != null) {
            if (this.audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio271501.this, audioService.getClass());
                playIntent.putExtra(TRACK_INDEX, index);
                startService(playIntent);
                // Clearing trackTitleView makes bindSeekBar load the new title.
                trackTitleView = null;
                // Without a binding the play intent is also used to bind; otherwise the seek bar
                // is refreshed at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    bindSeekBar();
                }
            }
        }
    }

    // Builds a localized track label from the AudioItem's fields.
    private String buildTrackLabel(AudioItem audioItem) {
        // With title "T", artist "A" and album "B" the label is "T (A, B)"; with only a year it is
        // "T (year)". A missing title uses the URI instead, and the result is always formatted
        // through listening_to.
        String trackLabel = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackLabel = trackTitle;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = (artist != null ? (artist.length() > 0) : false);
                boolean showAlbum = (album != null ? (album.length() > 0) : false);
                boolean showYear = (year != null ? (year.length() > 0) : false);
                if (showArtist || showAlbum || showYear) {
                    trackLabel += " (";
                    if (showArtist) {
                        trackLabel += artist;
                        if (showAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (showYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        trackLabel += album;
                        if (showYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (showYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // Remote items also carry their URI, so the shared text points to the stream.
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            }
            else {
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }
    
    // Sets the playback mode.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode goes to the local playlist and to the service's playlist. The service's list is
        // reshuffled only when there is no local list or its tracks differ, so a list with the
        // same tracks is not shuffled twice.
        if (this.playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !currentPlaylist.hasSameTracks(this.playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    // Shows the shuffle setting as an icon in the toolbar
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Shuffle on keeps the current icon tinted with primaryColor, and off restores the shuffle
        // icon in secondaryColor.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    // Sets the repeat mode.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service takes the mode directly, the local playlist keeps a copy, and the preference
        // makes it the value getRepeatMode returns.
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    // Shows the repeat setting as an icon in the toolbar
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and differ
        // only in tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so ALL_TRACKS ends tinted
                    // with primaryColor.
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    // Shows a message, reusing a single toast.
    private void showToast(String theMessage) {
        // Null or empty messages show nothing; the menu paths pass null for this reason.
        String toastMessage = theMessage;
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }
    
    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached in the field.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    
    // Colors the playback controls to match the toolbar; -1 takes the color from the toolbar theme.
    private void applyThemeColors(int secondaryColor) {
        // primaryColor comes from the toolbar theme's primary text color, or from the given color;
        // if neither is available it keeps its value.
        if (secondaryColor == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
              this.primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.primaryColor = secondaryColor;
        }
        // secondaryColor defaults to primaryColor and becomes its inactive variant when the
        // toolbar theme exists.
        this.secondaryColor = this.primaryColor;

        // Now set it to ImageViews
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // Indicators get secondaryColor here; updateShuffleIndicator and updateRepeatIndicator
            // later tint them by mode.
            this.secondaryColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
    }

    // Sets the selected track as ringtone, notification or alarm sound through SetRingtoneService.
    private void setAsMediaSound(int index, int mediaSoundType) {
        // Needs mounted external storage. Live streams are refused, and so are ringtones on
        // devices without telephony.
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            AudioItem nowPlayingItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    nowPlayingItem = this.playlist.getItem(index);
                }
                if (nowPlayingItem != null) {
                    // The error messages name the sound type through getTypeName.
                    if (nowPlayingItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(mediaSoundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && mediaSoundType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type; its
                        // result comes back as a broadcast.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", nowPlayingItem);
                        setRingtoneIntent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", mediaSoundType);
                        this.startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeName(mediaSoundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    // Gets the localized name of the given sound type
    private String getTypeName(int ringtoneType) {
        // Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException.
        String name = "";
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    
    private void setTrackTitle(String titleText) {
        // statusText is updated even when no view is found, so the bundle still saves the latest
        // title.
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }
    
    private void expandPlaylist() {
        // The intent uses the application context.
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271501.PlaylistManager.action.EXPAND", null, Audio271501.this.getApplicationContext(), Audio271501_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio271501/playlist_754665_591227_271501";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        // The manager receives an empty playlist carrying id, modes and owner, then expands it
        // from the four arrays and saves the file; the result arrives as PLAYLIST_EXPANDED.
        Audio271501_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271501_track_files);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271501_track_titles);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271501_track_descriptions);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271501_track_types);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271501.PlaylistManager.action.LOAD", null, Audio271501.this, Audio271501_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271501.PlaylistManager.action.SAVE", null, Audio271501.this, Audio271501_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager takes the playlist from its shared current field, so that field must be set
        // before the intent is sent.
        Audio271501_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // Looks only at whether the service's playlist matches this one, not at whether it is
        // playing.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The preference defaults to SEQUENTIAL. valueOf returns a constant or throws, so the
        // playlist and service fallbacks apply only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void savePreferences() {
        // Skipped entirely without a layout manager. The playlist's state and index are added only
        // when a playlist exists.
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is saved as 0.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, firstPosition);
                    if (this.playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        // The task callbacks call this, so the UI work is posted to the handler; the fetch state
        // is cleared first.
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(EXAMINING_TRACK_INFO_DIALOG);
                    // ShoutcastInfo.empty() is compared by identity and means "no stats". With a
                    // song title, the title becomes the station title, two line separators and
                    // then the song.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Online is shown when status is non-zero; listener counts and bitrate
                        // follow on separate lines.
                        trackInfoShoutcast = ((shoutcastInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio271501.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                    // Only a null result for a live stream is recorded, which makes isNewTrack
                    // skip the query next time.
                    if (shoutcastInfo == null && trackItem.type.isLive()) {
                        lastBadHtml = trackItem.uri;
                    }
                }
            });
        }
    }
    
    private boolean isNewTrack(String uri) {
        // True only for a non-null URI that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URI counts as new.
        boolean newlyFound = false;
        if (uri != null) {
            if (uri.equals(this.lastBadHtml) == false) {
                newlyFound = true;
            }
        }
        return newlyFound;
    }

    // Brings the cache states of the playlist items up to date in the background
    final class MetadataLoaderTask extends AsyncTask {
        /**
         * Copied at construction, so the task keeps working with the services and playlist as they
         * were when the cache service connected.
         */
        Audio271501 activity;
        Playlist playlist;
        AudioService audioService;
        AudioCacheService cacheService;
        
        MetadataLoaderTask(Audio271501 anActivity) {
            this.activity = anActivity;
            this.playlist = anActivity.playlist;
            this.audioService = anActivity.audioService;
            this.cacheService = anActivity.cacheService;
        }
        
        /**
         * Runs on a worker thread and returns TRUE when any cache state changed, which
         * onPostExecute uses to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean mustUpdate = false;
            if (playlist != null && cacheService != null) {
                // wifi holds ExternalStorage.isReadable() and online holds
                // ExternalStorage.isWritable().
                boolean wifi = ExternalStorage.isReadable();
                boolean online = ExternalStorage.isWritable();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a current item.
                    AudioItem trackItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(trackItem);
                            // getItem is called only after containsItem confirms an entry for the
                            // URI.
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when storage cannot be read, or when the
                                    // local file no longer exists.
                                    if (!wifi || cacheService == null || uri == null || uri.length() <= 0 || !new File(cacheService.getLocalPath(uri)).exists()) {
                                        cacheService.setDownloaded(uri, false);
                                        mustUpdate = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded again when storage is writable, unless live or
                                // not downloadable.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLive()) {
                                            cacheService.downloadFile(audioItem.uri, false, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        mustUpdate = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    mustUpdate = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    mustUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only downloaded flags are checked.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!wifi || cacheService == null || uri == null || uri.length() <= 0 || !new File(cacheService.getLocalPath(uri)).exists()) {
                                        cacheService.setDownloaded(uri, false);
                                        mustUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                mustUpdate = false;
            }
            return Boolean.valueOf(mustUpdate);
        }
    
        @Override
        protected final void onCancelled() {
        }
        
        // Refreshes the list when any cache state changed.
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or one with no changes leaves the list as
            // it is.
            Boolean mustUpdate = (Boolean) result;
            if (!isCancelled() && mustUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
