/*
 * Shows one playlist of audio tracks and controls playback through a bound AudioService, track
 * caching through a bound AudioCacheService, and playlist loading, expanding and saving through
 * intents to Audio271590_PlaylistManager. onStart binds both services and registers four broadcast
 * receivers; onStop saves, unbinds and unregisters them, so the service fields and receivers are
 * live only between those calls. Playback broadcasts refresh the title, seek bar, buttons and
 * rows, while manager broadcasts replace the playlist and may hand it to the service. Shuffle and
 * repeat modes persist in shared preferences; context menus set sounds after permission checks,
 * show track info, share and manage cached copies.
 */
package com.melvivan.musikpilihan;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.view.ViewGroup;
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
 * Receives clicks from the music control buttons, and row clicks and context-menu requests from
 * PlaylistAdapter; each of those paths ends either in an intent sent to the audio service or in a
 * change to the local playlist cursor.
 */
public class Audio271590 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Cache file name given to the cache service through selectCache as soon as cacheConnection
     * reports the service, before CacheStatusTask starts reading cache entries.
     */
    private static final String CACHE_FILENAME = "Audio271590_cache.dat";

    /**
     * File name sent with every LOAD, EXPAND and SAVE request, so the playlist manager reads back
     * the same file this activity asked it to write.
     */
    private static final String PLAYLIST_FILENAME = "Audio271590_playlist.json";

    /**
     * Key in the activity's own preferences (getPreferences) holding the first fully visible row;
     * savePlaylistState writes it on each pause and on refresh, and refreshPlaylistView scrolls
     * back to it.
     */
    private static final String KEY_LISTINDEX = "listIndex";

    /**
     * The shuffle and repeat keys live in the shared file named
     * com.melvivan.musikpilihan.AudioActivity, not in getPreferences, and hold enum constant names
     * that are read back with valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Written by savePlaylistState together with the list index, from playlist.playerState and the
     * playlist's current index, whenever a playlist exists at that moment.
     */
    private static final String KEY_PLAYER_STATE = "playerState";

    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle key for the parcelled pendingTrack; it is written only while a lookup is pending, so
     * on restore a missing entry yields null.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for lastErrorHtml, kept across recreation so a stream whose lookup already failed
     * is not queried again.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * This key and the next six keep the track info dialog's state across recreation: whether it
     * is shown, its text fields and the scroll offset of its description.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saves progressStartPending so a refresh started before recreation still shows its progress
     * once the new options menu exists.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Saves playlistExpandable; when the manager is still busy after recreation, onCreate keeps
     * this restored value instead of recomputing it.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Saves the track title text so onCreate can put it straight back into the title view.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * The two pending permission values are saved so a permission or settings result delivered to
     * a recreated activity still knows which sound type and which row it belongs to.
     */
    private static final String KEY_PENDING_REQUEST_CODE = "PendingRequestCode";

    private static final String KEY_PENDING_ITEM_INDEX = "PendingItemIndex";

    /**
     * Ids for the legacy showDialog API: DIALOG_GET_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts the metadata lookup, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;

    /**
     * Each context entry is added with its group set to one of these constants and its item id set
     * to the playlist position, so onContextItemSelected reads the action from the group and the
     * row from the id.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;

    private static final int MENU_GROUP_ALARM_SOUND = 3;

    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Group for the track info entry, added only when the playlist returns a non-null item for the
     * row.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 are handled in onContextItemSelected; they cover cache downloads, playback
     * control of the row's track and deletion of its cached copy.
     */
    private static final int MENU_GROUP_CACHE_SAVE_AND_PLAY = 11;

    private static final int MENU_GROUP_CACHE_SAVE = 12;

    private static final int MENU_GROUP_CACHE_CANCEL = 13;

    private static final int MENU_GROUP_PLAY_TRACK = 14;

    private static final int MENU_GROUP_LOAD_TRACK = 15;

    private static final int MENU_GROUP_PLAY_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_START_OVER = 18;

    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Base permission request code: 1 asks for a ringtone, 2 for a notification sound and 3 for an
     * alarm sound. onRequestPermissionsResult and requestRingtonePermission map each code back to
     * its RingtoneManager type.
     */
    static final int ITEM_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Request code for the system write-settings screen; lying outside 1 to 3 keeps it apart from
     * the storage permission codes in onActivityResult.
     */
    static final int ITEM_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * String resource id of the application name used when there is nothing else to share; -1
     * means not yet resolved, and onCreate resolves it once.
     */
    int fallbackAppName = -1;

    // Permission request code and playlist position waiting for a permission
    private int pendingRequestCode = -1;

    /**
     * -1 in either pending field means no request is waiting. Both are set together before a
     * dialog or permission request and cleared together when the request finishes, is refused or
     * is cancelled.
     */
    private int pendingItemIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist contains all of the track items
    private Playlist playlist;

    // Toast reused for status messages
    private Toast toast = null;

    // Audio service
    private AudioService audioService;

    /**
     * Vibrant color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Tint for active controls, the title and the time labels; applyThemeColors replaces the
     * initial value with a color from the toolbar theme or a fallback color.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for the shuffle and repeat icons in their off state; applyThemeColors derives it from
     * primaryColor through ThemeAttrs.getInactiveColor when the toolbar theme resolves.
     */
    private int accentColor = -536870913;

    /**
     * True once onServiceConnected has stored audioService, false again after onStop or a service
     * disconnect.
     */
    private boolean serviceBound = false;

    /**
     * True from the bindService call in onStart or playTrackAt until onStop. onStop unbinds when
     * either flag is set, which covers a bind whose connection has not yet arrived, and onStart
     * skips binding while either is set.
     */
    private boolean serviceBinding = false;

    /**
     * These four flags start true and are not changed in this class; each one gates both its
     * context menu entry and the matching branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean showShareAction = true;

    /**
     * Created together with the activity on its thread and used to post dialog changes from lookup
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Handles the audio service's broadcasts for state, position, now-playing text, track change
     * and error. Every branch works on views of this screen, so nothing runs unless the service's
     * playlist matches this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // The state arrives as a string extra and is turned back into a PlaybackState before
            // the switch.
            if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("com.melvivan.musikpilihan.extra.STATE");
                // The STATE extra must be the name of a PlaybackState constant; a broadcast with
                // any other string or with null is ignored.
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState
                            .valueOf(stateText);
                } catch (RuntimeException e) {
                    return;
                }
                switch (state) {
                // A new track is being prepared: the title takes the service's text, the pause
                // button shows, and the seek bar and time label restart at zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // On stop the title is cleared unless it already reads the no_track text, so that
                // message stays visible.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // updateSeekBar reads duration and position from the service and, while playing,
                // schedules progressUpdater one second later.
                case Playing:
                    cacheStatusEnabled();
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Pausing makes the current time label blink through blinkTimer until another
                // state calls stopBlinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Update the playlist adapter so it knows the state changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn for every state value, including those the switch ignores,
                // so row icons follow the service state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's max, which updateSeekBar
                    // sets from the service duration; a missing extra moves the bar and the label
                    // to zero.
                    int updatePosition = intent.getIntExtra(
                            "com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(updatePosition);
                    setCurrentTimeText(formatTime(updatePosition));
                } else {
                    debugEnabled();
                }
            } else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                nowPlayingTextEnabled();
                // A missing or empty text becomes the no_track string. A non-empty text received
                // while the service is stopped is blanked unless the title already shows no_track,
                // matching what the Stopped case does.
                String nowPlaying = intent
                        .getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // Prevent flicker from resetting to "No Track"
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melvivan.musikpilihan.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is registered in
                // onStart but changes nothing here, and a null message leaves the title as it is.
                String errorMessage = intent
                        .getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives the two result actions of SetRingtoneService; neither one changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
     * playlist field, takes the stored shuffle and repeat modes, is synced with the service and
     * redrawn; a missing saved playlist starts an expansion; an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Computed in both playlist branches before the playlist field is replaced, so the
            // service's list is compared with the playlist this screen showed until now. If the
            // service holds some other playlist, the new one is not handed over here.
            boolean updateBoundService;
            String action = intent.getAction();
            if ("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing
                // a different one.
                updateBoundService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // Modes come from shared preferences, so the user's last choice wins over any mode
                // stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the loaded playlist.
                Playlist newPlaylist = Audio271590_PlaylistManager
                        .getCurrentPlaylist();
                // The manager passes its result through a static slot rather than the broadcast
                // intent; expandPlaylist and savePlaylistToFile fill the same slot.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track index and player state into the new list
                    // before the adapter redraws it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is written back at once through the manager, under the
                    // same file name.
                    savePlaylistToFile();
                    if (updateBoundService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    cacheStatusEnabled();
                    updateSeekBar();
                    debugEnabled();
                    // Restores the blinking time label when the service is paused on this playlist
                    // at load time.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    autoStartEnabled();
                }
            } else if ("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded from the cache, so
                // start expanding one.
                expandPlaylist();
            } else if ("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded playlist, again taken before the playlist field
                // changes.
                updateBoundService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // The playlist has been expanded.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the expanded playlist.
                Playlist newPlaylist = Audio271590_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Unlike the loaded case there is no savePlaylistToFile call here; the EXPAND
                    // intent sets SAVE_AFTER_EXPANDING to true instead.
                    if (updateBoundService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    autoStartEnabled();
                }
                // Runs even when the manager had no playlist to give, so the refresh progress ends
                // in both cases.
                hideRefreshAction();
            } else if ("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local string is the manager's status name and is unrelated to the
                // statusText field that holds the title.
                String statusText = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    // Only an expansion error ends the refresh progress; other status values
                    // change nothing.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives DOWNLOADED and ALREADY_IN_CACHE from the cache service and plays the named track
     * when the broadcast asks for it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            autoStartEnabled();
            // Download and play: a track of this list that the cache service announces with
            // AUTOPLAY plays as the long-press Play entry plays it.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
            // index stays -1 when there is no playlist or the URI is not one of its tracks, and
            // AUTOPLAY defaults to false, so a broadcast without AUTOPLAY set to true does not
            // start playback.
            if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0) {
                playTrackAt(index);
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Set by onCreateOptionsMenu only when refreshNeeded; while it is null, showRefreshAction only
     * records progressStartPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh started before the menu item existed; onCreateOptionsMenu then expands
     * the item, and showRefreshAction clears the flag.
     */
    private boolean progressStartPending;

    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists in
     * onCreate and restored from the bundle.
     */
    private boolean refreshNeeded;

    // Whether the playlist is loaded and expanded by the playlist manager
    private boolean playlistExpandable;

    /**
     * Holds bindService's return value, so a bind that failed leaves it false and onStop does not
     * unbind.
     */
    private boolean cacheBound;

    /**
     * Set from the binder in cacheConnection and cleared on disconnect; the cache context entries
     * fall back to intents for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    private CacheSession cacheObserver;

    /**
     * Started once per cache connection and cancelled in onStop; it checks each track's cache
     * entry against the files on storage.
     */
    private CacheStatusTask cacheStatusTask;

    // A reference to the contents of the track info dialog so we can
    // write data to it.
    private View trackInfoView;

    // The scroll position of the track info dialog.
    int trackInfoScrollY;

    // The current track info for the dialog.
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * clear it, and onCreate uses it to choose the maximum age of the saved playlist.
     */
    boolean showingTrackInfo;

    // The track whose info is being fetched
    AudioItem pendingTrack;

    /**
     * The running lookup, one of MetadataTask, AssetMetadataTask or RemoteMetadataTask; kept so
     * cancelling the progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask metadataTask;

    // The last stream URI whose metadata lookup failed
    volatile String lastErrorHtml;

    // Whether the current time text is shown in the current blink cycle.
    private boolean blinkOn = false;

    /**
     * Looked up lazily by setCurrentTimeText; stopBlinking does nothing until this lookup has
     * happened.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Set false in onCreate; when true, refreshPlaylistView or onServiceConnected, whichever finds
     * both a playlist and the service, may play track 0 and clears the flag.
     */
    private boolean pendingAutoplay;

    /**
     * Set true when the activity hands over a non-configuration instance and reset to false on
     * every pause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Nulled in onStop and found again by updateSeekBar or resetSeekBar, so the progress updater
     * stops rescheduling itself while the activity is stopped.
     */
    private SeekBar seekBar;

    /**
     * playTrackAt and onStop set this to null, which makes the next updateSeekBar call write the
     * service's now-playing text into the title.
     */
    private TextView titleView;

    /**
     * Last text given to setTrackTitle; it is saved in the bundle and compared with the no_track
     * string so that message is not blanked.
     */
    private String statusText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private static boolean cacheStatusEnabled()
    {
        return true;
    }

    private static boolean debugEnabled()
    {
        return false;
    }

    private static boolean nowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Returns false, so both setAutoPlay(autoStartEnabled()) calls in serviceConnection switch the
     * service's auto-play off.
     */
    private static boolean autoStartEnabled()
    {
        return false;
    }

    /**
     * Builds "audio_event": the lower-cased "audio" followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared by the seek bar listener, the position broadcast and the progress updater, so all
     * three labels format the same integer position the same way.
     */
    private static String formatTime(int milliseconds)
    {
        return TimeFormat.format(milliseconds);
    }

    // Other setup code comes in onStart
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: inflates the controls, wires the buttons, prepares the list, restores
        // saved state, then either waits for a running manager job, asks the manager for a saved
        // playlist, or builds the playlist from resources at once.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271590_activity_title);
        // Inflate the music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout root keeps the id from its own layout instead of
            // taking the stub's id.
            viewStub.setInflatedId(ViewGroup.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Cache the needed views and register click handlers
        if (playButton == null) {
            // The button fields are filled here and reused by updatePlayPauseButtons, which looks
            // them up again only if they are still null.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the fallback app name resource.
        if (fallbackAppName == -1) {
            fallbackAppName = AppUtils.getAppNameResId(this);
        }
        // Restore the state saved before a configuration change.
        boolean haveTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrack = (AudioItem)savedInstanceState
                    .getParcelable(KEY_GETTING_TRACK_INFO);
            // A pending lookup counts as track info being shown, so the maximum age chosen below
            // becomes 0. Example: pendingTrack restored non-null with showingTrackInfo false still
            // gives true.
            haveTrackInfo = (pendingTrack != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState
                    .getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // setTrackTitle also stores the text back into statusText.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState
                    .getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // Defaults of -1 keep the no-request-pending meaning when the keys are missing.
            pendingRequestCode = savedInstanceState.getInt(KEY_PENDING_REQUEST_CODE, -1);
            pendingItemIndex = savedInstanceState.getInt(KEY_PENDING_ITEM_INDEX, -1);
        } else {
            haveTrackInfo = false;
        }
        pendingAutoplay = false;
        // While the manager is already busy no new request is sent; the running job's broadcast
        // updates the screen once onStart has registered the receiver.
        if (Audio271590_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is already loading or expanding.
            if (savedInstanceState == null) {
                // Only a fresh start computes these values; after recreation the values restored
                // from the bundle stay.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271590_track_types,
                        R.array.Audio271590_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Expanding, unlike loading, shows refresh progress; it may only be recorded as
            // pending because the options menu is not created yet.
            if (Audio271590_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Playlist.isExpandable decides from the track type and file arrays; onCreate, onStop
            // and onRestart use the playlist manager only when this is true.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271590_track_types,
                    R.array.Audio271590_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist, accepting one up to a day old
                // unless track info is being shown.
                long maxAgeMilliseconds = !showingTrackInfo && !haveTrackInfo ? 86400000L
                        : 0L;
                // Worked values: neither showingTrackInfo nor haveTrackInfo set gives 86400000 ms;
                // either one set gives 0.
                loadPlaylistFromCache(maxAgeMilliseconds);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                    this);
                // Same id as the expander in expandPlaylist, so both routes produce playlists
                // under one id.
                playlistExpander.id = "Audio271590/playlist_754665_591227_271590";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio271590_track_files,
                        R.array.Audio271590_track_titles,
                        R.array.Audio271590_track_descriptions,
                        R.array.Audio271590_track_types);
                // Modes come from the shared preferences, as they do for loaded and expanded
                // playlists.
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // This branch has no manager round trip, so the playlist exists before onStart
                // binds the service.
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no fallback color, so the colors come from the toolbar theme attribute.
        applyThemeColors(-1);
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView()
    {
        // The layout must provide R.id.recycler, which onCreate uses without a null check, as well
        // as the music_controls stub.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Only sends an intent; replies are handled by PlaylistManagerReceiver, which listens for
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED only while registered between onStart and onStop.
     */
    private void loadPlaylistFromCache(long maxAgeMilliseconds)
    {
        // Loads the saved playlist if it is not older than the given age.
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271590.PlaylistManager.action.LOAD",
                null, this, Audio271590_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }
    /**
     * Places a playlist built from only the id, load mode and modes into the manager's static
     * slot, then sends the four resource array ids and the file name and asks the manager to save
     * after expanding.
     */
    private void expandPlaylist()
    {
        // Refresh the playlist and show the refresh progress.
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271590.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio271590_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
            this);
        playlistExpander.id = "Audio271590/playlist_754665_591227_271590";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio271590_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271590_track_files);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271590_track_titles);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271590_track_descriptions);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271590_track_types);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows progress now, or marks it pending when the refresh menu item does not exist yet.
        showRefreshAction();
    }
    /**
     * Undoes what onStart set up: saves the playlist, cancels the cache check, unbinds both
     * services, unregisters the four receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            // A save starts only when the manager is neither saving nor expanding.
            if (!Audio271590_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // Cancelling makes the task's loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing the list.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Checking serviceBinding too unbinds a connection still waiting for onServiceConnected;
        // both flags are reset so the next onStart binds anew.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Nulled so later lookups after a restart find the views afresh; a null seekBar also ends
        // the progress updater's rescheduling.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the pending flag.
        hideRefreshAction();
    }
    /**
     * Binds the audio and cache services and registers the four receivers, each only if not
     * already done, then refreshes the seek bar; the service fields stay null until the
     * connections report back.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service so playback can be controlled.
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart does not bind again while the
            // connection is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.melvivan.musikpilihan.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter lists the five playback actions that the receiver tells apart by name.
            IntentFilter filter = new IntentFilter(
                    "com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The load, save, expand and error answers reach this screen only while this receiver
            // is registered; answers broadcast while the activity is stopped are not received.
            IntentFilter filter = new IntentFilter(
                    "com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvivan.musikpilihan.Audio271590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Both cache actions go to the same handler, which looks only at the URI and AUTOPLAY
            // extras.
            IntentFilter filter = new IntentFilter(
                    "com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Before the service connects, audioService is null and this disables the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }
    /**
     * After a stop, an expandable playlist is refreshed according to the manager's last status:
     * EXPANDED starts a new expansion, SAVED reloads the file if it is at most a day old, and any
     * other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio271590_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1 day = 86400000 msec
                loadPlaylistFromCache(86400000L);
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and the playlist's state each time the activity leaves
        // the foreground.
        savePlaylistState();
        retainingConfig = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before the base class builds the retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is pending; an absent key restores as null.
        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and it restores as 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState
                .putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt(KEY_PENDING_REQUEST_CODE, pendingRequestCode);
        outState.putInt(KEY_PENDING_ITEM_INDEX, pendingItemIndex);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Make sure the executing task is cancelled.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // Stops the blink timer so it no longer toggles the time label.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when showShareAction is set, otherwise
        // removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded; its reference lets showRefreshAction
        // expand it later, and a progress request made before this point is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes; for example a stored REPEAT_MODE
        // of ONE_TRACK checks repeat_mode_single, and SEQUENTIAL checks shuffle_mode_off.
        MenuItem shuffleModeMainMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMainMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMainMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMainMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMainMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMainMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                switch (getRepeatMode()) {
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
                MenuItem repeatMenuItem = repeatSubMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 come from requestRingtonePermission; the row is taken from
        // pendingItemIndex, since the result carries only the code. An empty grantResults array,
        // which Android gives when the request was interrupted, counts as a refusal.
        switch (requestCode) {
        case ITEM_WRITE_EXTERNAL_STORAGE: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingItemIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case ITEM_WRITE_EXTERNAL_STORAGE + 1: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingItemIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case ITEM_WRITE_EXTERNAL_STORAGE + 2: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }
        }
        // Cleared after every result, including codes passed on to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reached when the user returns from the system write-settings screen; resultCode is not
        // consulted and canWriteSettings is checked again. If allowed, the saved sound type and
        // row move on to the storage permission step; otherwise both are cleared.
        if (requestCode == ITEM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode,
                            pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
        // In this class the current-track entry only shows a toast.
        case R.id.goto_current_track:
            Toast
                    .makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat entries act only when a playlist exists; otherwise the item falls through to
        // the base class.
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        // Share text prefers the service's current track: its now-playing text formatted with
        // listening_to, plus the URI for a remote item. Without a service track it uses the local
        // playlist's current item, and if the text is still empty, the app name.
        case R.id.share: {
            String nowPlaying = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                // Append the track URI when the item allows sharing it.
                AudioItem currentItem = audioService.getCurrentItem();
                // Example: a non-empty now-playing text and a remote item give the formatted text,
                // a space, then the URI; a local item adds nothing.
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // buildNowPlayingText applies listening_to itself, so the text is not wrapped a
                // second time here.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    AppUtils.getAppName(this, fallbackAppName));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        }
        // The stop action is delivered with startService to the service's own class.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // Handled items return true without reaching the base class.
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; otherwise a tap plays that row just like the context
        // menu's play entries.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistPosition)
    {
        // An invalid position or a missing playlist leaves the menu empty. A null item still gets
        // the action entries under a generic header, but no track info or cache entries.
        if ((playlist != null) && playlist.isValidIndex(playlistPosition)) {
            AudioItem item = playlist.getItem(playlistPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, playlistPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, so devices whose TelephonyManager
            // reports PHONE_TYPE_NONE do not see it.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(MENU_GROUP_RINGTONE, playlistPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, playlistPosition,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, playlistPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, playlistPosition, 0,
                        R.string.audio_context_menu_share);
            }
            // The cache entries, for a cacheable track that is not live.
            if ((item != null) && item.isCacheable() && !item.type.isLive()) {
                // current is true only when the service holds this playlist and the row is its
                // current index; isPaused is called only in that case, when audioService is known
                // to be non-null.
                boolean current = isCurrentPlaylistPlaying()
                        && playlist.isCurrentIndex(playlistPosition);
                addCacheEntries(menu, playlistPosition, item.uri, cacheService, current,
                        current && audioService.isPaused());
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The item id carries the playlist position set in onCreateItemContextMenu; -1 is passed
        // to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access a confirm dialog first offers the system
                    // settings screen; onActivityResult then continues with
                    // requestRingtonePermission using the same code and row.
                    if (canWriteSettings()) {
                        requestRingtonePermission(ITEM_WRITE_EXTERNAL_STORAGE,
                            position);
                    } else {
                        requestWriteSettingsPermission(ITEM_WRITE_EXTERNAL_STORAGE,
                            position);
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                            ITEM_WRITE_EXTERNAL_STORAGE + 1,
                            position);
                    } else {
                        requestWriteSettingsPermission(
                            ITEM_WRITE_EXTERNAL_STORAGE + 1, position);
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                            ITEM_WRITE_EXTERNAL_STORAGE + 2,
                            position);
                    } else {
                        requestWriteSettingsPermission(
                            ITEM_WRITE_EXTERNAL_STORAGE + 2, position);
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // Shares text for the selected row rather than the track now playing, falling
                    // back to the app name when the text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this,
                                                fallbackAppName));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        // onPrepareDialog reads the track from pendingTrack, so it is set before
                        // the progress dialog is shown.
                        pendingTrack = selectedItem;
                        // The info is fetched when the progress dialog is prepared.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_CACHE_SAVE_AND_PLAY:
                // Download the selected track and play it.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable()
                            && !selectedItem.type.isLive()) {
                        // With the cache service bound the download is requested directly;
                        // otherwise an intent starts AudioCacheService with AUTOPLAY true, an
                        // extra that AudioCacheServiceReceiver checks before playing the track.
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri,
                                    false, true);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.melvivan.musikpilihan.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra(
                                    "com.melvivan.musikpilihan.extra.AUTOPLAY",
                                    true);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_CACHE_SAVE:
                // Download the selected track to the cache.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable()
                            && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            // Same two routes as save-and-play, but AUTOPLAY is false, so this
                            // screen does not play the finished download.
                            cacheService.downloadFile(selectedItem.uri,
                                    false, false);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.melvivan.musikpilihan.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra(
                                    "com.melvivan.musikpilihan.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound service; without the binding the entry does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                handled = true;
                break;

            // Both the play and the load entries start playback of the row.
            case MENU_GROUP_PLAY_TRACK:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case MENU_GROUP_LOAD_TRACK:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case MENU_GROUP_PLAY_PAUSE:
                // Pause the selected track if it is the current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Auto-play is switched off before the pause action is sent, and only when the
                    // service holds this playlist with this row current.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case MENU_GROUP_STOP:
                // Stop the selected track if it is the current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case MENU_GROUP_START_OVER:
                // Rewind the selected track to the beginning.
                if ((audioService != null) && (playlist != null)) {
                    // Example: the row is the service's current track, so playback seeks to 0 and
                    // the cached progress is zeroed; for another row only the cached progress is
                    // zeroed; with no cache service and another row nothing changes and the list
                    // is not redrawn.
                    boolean changed;
                    boolean playingNow = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingNow) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position),
                                    0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position),
                                0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case MENU_GROUP_DELETE_FROM_CACHE: {
                // Deletion goes through the bound service, or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.melvivan.musikpilihan.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.melvivan.musikpilihan.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
            default:
                // Unknown groups return the base class's answer directly.
                return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev and next are sent to it; otherwise
                // only the local cursor moves and the rows are redrawn, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast for the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The info view is inflated once and kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case DIALOG_GET_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancel stops the lookup and removes the dialog so the next request builds a
                    // fresh one; with no task running, cancelling only dismisses it.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing. For the info dialog, each section's heading, divider and text
        // are shown when its field is non-empty and hidden otherwise; for example an empty
        // trackInfoArtist hides all three artist views.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to the scroll view's queue, so the saved offset is
                        // applied after the pending layout pass.
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The progress dialog starts the lookup for pendingTrack here: a stream lookup for
            // live tracks and a file metadata lookup for all others.
            final AudioItem selectedItem = pendingTrack;
            if (selectedItem != null) {
                if (selectedItem.type.isLive()) {
                    // Skip the lookup of a stream whose metadata already failed.
                    if (isNewErrorHtml(selectedItem.uri)) {
                        pendingTrack = selectedItem;
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                // A null answer marks this URI as failed, so the next request for
                                // it opens the dialog with empty stream info and no lookup.
                                if (info == null) {
                                    lastErrorHtml = selectedItem.uri;
                                }
                                showTrackInfo(selectedItem, info);
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            selectedItem.uri
                        });
                    } else {
                        // Example: the previous lookup for this URI failed, so isNewErrorHtml is
                        // false and the dialog opens at once with empty info.
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = selectedItem;
                    // The listener closes the progress dialog, falls back to the item's title when
                    // the file has none, leaves the stream section empty and shows the info dialog
                    // scrolled to the top.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(String title, String album,
                                String artist, String year)
                        {
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTitle = ((title != null) && (title.length() > 0))
                                    ? title : selectedItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = selectedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (selectedItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(
                                callback);
                        metadataTask = assetMetadataTask;
                        try {
                            String audioUriString = selectedItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3" from the
                            // assets; an empty or null folder opens "a.mp3".
                            String assetPath = (folder != null) && !"".equals(folder)
                                    ? folder + "/" + audioUriString : audioUriString;
                            assetMetadataTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is dropped and the
                            // progress dialog's removal is posted, so it happens after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            // Unable to open the audio asset
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] {
                            selectedItem.uri
                        });
                    }
                }
            } else if (handler != null) {
                // With no pending track the progress dialog is removed on a later pass of the
                // handler's queue.
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }
    private void refreshPlaylistView()
    {
        // The adapter is created on the first call and only given the new playlist afterwards; in
        // both cases the list then scrolls to the index saved by savePlaylistState, defaulting to
        // row 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio271590);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt(KEY_LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Since the playlist now exists, we can try autoplay.
            if (pendingAutoplay && (playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts track 0 when the service is stopped, or paused on some other
                // playlist; a pause on this same playlist is left alone. The flag is cleared
                // either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoplay = false;
            }
        }
    }
    private void savePlaylistToFile()
    {
        // The intent carries only the file name; the playlist itself is placed in the manager's
        // static slot just before the service is started.
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271590.PlaylistManager.action.SAVE",
                null, this, Audio271590_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio271590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void savePlaylistState()
    {
        // get the topmost item in the recycler view and save that as the
        // index for the listIndex pref
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0. commit writes
            // the preferences synchronously before returning.
            int firstVisiblePos = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LISTINDEX, firstVisiblePos);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Aligns a new playlist with what the service holds and then hands it over. If the
        // service's list is neither the same object as the playlist field nor a match for the new
        // list, the method returns without handing anything to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.sync();
                if (!nowPlaying.sameAs((Object) playlist)) {
                    // Don't hand over the playlist if the service is playing
                    // a different one.
                    if (!nowPlaying.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item there is the service's
                    // current item; otherwise the playing item is searched in the new list, first
                    // as an item, then by URI. Example: index 3 holds a different item and the
                    // playing URI sits at 5, so the new current index becomes 5.
                    int position = nowPlaying.getCurrentIndex();
                    if ((position == -1)
                            || !AudioItem.areSame(nowPlaying.getItem(position),
                                    audioService.getCurrentItem())) {
                        // Find the playing track in the new playlist.
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            position = newPlaylist.indexOf(playing);
                            if (position == -1) {
                                position = newPlaylist.indexOf(playing.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1 or beyond the list leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's state into the new list so its rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset each time a playlist is handed to the service. The same pair
            // of steps appears wherever setPlaylist is called in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * True whenever the service's playlist matches this one, whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service is playing a different playlist, so playingCurrentItem is false,
        // the play button shows and pause hides.
        boolean playingCurrentItem = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentItem) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentItem) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    private void stopBlinking()
    {
        // Both the timer and the label are required; the label is made visible again so a stopped
        // blink does not leave it hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    private void updateModeIcons()
    {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }
    private boolean isCachedFilePresent(String audioUri)
    {
        // Called from CacheStatusTask's background thread. No cache service, or a null or empty
        // URI, gives false without touching storage.
        return (cacheService != null) && (audioUri != null) && (audioUri.length() > 0)
                && new File(cacheService.getLocalPath(audioUri)).exists();
    }
    private void showRefreshAction()
    {
        // Expands the action view now if the item exists; otherwise records the request for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }
    private void setTrackTitle(String text)
    {
        // Remember the current status text since we'll be restoring it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    private void updateSeekBar()
    {
        // Looked up on every call, replacing any null left by onStop. The bar is enabled only when
        // the service holds this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the service duration and its progress the service position;
                    // a position of -1 puts the bar at 0 and the label at 0:00, and a duration of
                    // -1 shows 0:00 as the total.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView has been dropped, as onStop and
                    // playTrackAt do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first progress tick is posted for one second later and reschedules
                        // itself while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener, replacing the previous one on this bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s)
                    {
                        // No action needed
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar s)
                    {
                        // No action needed
                    }
                    @Override
                    public void onProgressChanged(SeekBar s, int progresValue,
                            boolean fromTouch)
                    {
                        // fromTouch separates user drags from the setProgress calls made by the
                        // updaters, so only drags seek. The seek reaches the service only when it
                        // holds this playlist, while the label follows the drag whenever
                        // audioService exists.
                        if (fromTouch && (audioService != null)) {
                            // Update the audio position
                            if (isCurrentPlaylistPlaying()) {
                                audioService
                                        .seekTo(progresValue);
                            }
                            // Update the label
                            setCurrentTimeText(formatTime(progresValue));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    // Toggles the current time text to blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the label: with blinkOn false it becomes invisible and blinkOn turns
            // true, and the next tick shows it again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    // This is for when we need to be updated frequently.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // A -1 position is passed to the bar and shown as 0:00. Once the service stops
                    // playing, or seekBar is null after onStop, no further tick is scheduled.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Schedule updates every second while still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    debugEnabled();
                }
            }
        }
    };
    private boolean isNewErrorHtml(String requestUri)
    {
        // Example: a null URI gives false, so the dialog opens with empty info and no lookup; a
        // URI different from the last failed one gives true.
        boolean isNewError = (requestUri != null)
                && !requestUri.equals(lastErrorHtml);
        return isNewError;
    }
    private void fillTrackInfo(AudioItem selectedItem, ShoutcastInfo shoutcastInfo)
    {
        // With stream info, the title is the track title, two line separators and the song title,
        // or the track title alone when the song title is empty; the stream section lists status,
        // current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album
        // and year are cleared in every case.
        if ((shoutcastInfo != null)
                && (shoutcastInfo != ShoutcastInfo.empty())) {
            String eol = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = selectedItem.title + eol + eol
                        + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = selectedItem.title;
            }
            StringBuilder sb = new StringBuilder();
            // A status of 0 reads as offline, any other value as online.
            sb.append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));
            sb.append(eol);
            sb.append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = selectedItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selectedItem.description;
    }
    private void showTrackInfo(final AudioItem selectedItem,
            final ShoutcastInfo shoutcastInfo)
    {
        // The task fields are cleared at once, while the dialog changes are posted to handler and
        // so run on the thread that created the activity.
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(selectedItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    /**
     *
     * @param requestCode
     *            the request code must be one of ITEM_WRITE_EXTERNAL_STORAGE,
     *            etc. and matches the permission group.
     * @param itemIndex
     *            the playlist position of the track
     */
    private void requestRingtonePermission(int requestCode, int itemIndex)
    {
        // Stored before any dialog or request, so every later path, including a recreated
        // activity, finds the sound type and the row.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains the
            // request; OK then asks for the permission with the stored code, while Cancel or
            // dismissing clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(
                                Audio271590.this,
                                new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                pendingRequestCode);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(
                            this,
                            new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            requestCode);
            }
        } else {
            // Permission already granted: the sound is set right away and the pending values are
            // cleared.
            switch (requestCode) {
            case ITEM_WRITE_EXTERNAL_STORAGE: {
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case ITEM_WRITE_EXTERNAL_STORAGE + 1: {
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ITEM_WRITE_EXTERNAL_STORAGE + 2: {
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    private void setTrackAsSound(final int itemIndex, int type)
    {
        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream, and phone hardware for a ringtone; each failure shows a toast and no service is
        // started.
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneHardware()
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // A ringtone can't be set without phone hardware.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET
                        // and ERROR actions.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // Add data to the intent
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast
                            .makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Show an error message
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
        boolean hasPhone = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            typeName = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            typeName = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            typeName = getString(R.string.alarm_sound);
            break;
        }
        default:
            // Only the three RingtoneManager types used by this class are accepted; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * Play track at position.
     *
     * @param position
     *            the position 0 <= position < size
     */
    private void playTrackAt(int position)
    {
        // Jump to track
        if (playlist != null) {
            // The local cursor moves first, so the service receives the playlist with the chosen
            // index already set.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; a null item or an unbound service means the cursor moves
        // but nothing is played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter
                .getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            // Play the item
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping titleView makes the following updateSeekBar write the new now-playing text.
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and the seek
            // bar is refreshed later by onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            debugEnabled();
            // A paused service that holds this playlist resumes the blinking time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused
                    && isCurrentPlaylistPlaying()) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist nowPlaying = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches, this activity adopts
                // the service's Playlist object and gives it to the adapter; otherwise the service
                // receives this activity's list. Auto-play is turned off in both cases.
                if ((nowPlaying != null) && (nowPlaying.size() != 0)) {
                    // Take over the service's copy of the same playlist.
                    if (playlist.matches(nowPlaying)) {
                        playlist = nowPlaying;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(autoStartEnabled());
                        autoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(autoStartEnabled());
                }
                autoStartEnabled();
                if (pendingAutoplay) {
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }
            // The icons are refreshed from the stored modes once the service is available.
            updateModeIcons();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the status task runs, so the task reads entries of
            // that cache.
            cacheService.selectCache(CACHE_FILENAME);
            cacheStatusTask = new CacheStatusTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheStatusTask.activity = Audio271590.this;
            cacheStatusTask.execute();
            autoStartEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheObserver = null;
            cacheService = null;
            autoStartEnabled();
        }
    };
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor)
    {
        // -1 means no vibrant color; the control background then stays as it was, but the tints
        // are still reapplied from the fallback color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fallbackColor);
    }
    private void applyThemeColors(int fallbackColor)
    {
        int theme;
        // With fallback -1 the primary color is the toolbar theme's primary text color when that
        // theme attribute resolves, else it keeps its previous value; any other fallback is used
        // directly. The accent starts equal to the primary and becomes the theme's inactive shade
        // of it when the theme resolves.
        if (fallbackColor == -1) {
            theme = ThemeAttrs.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeAttrs.getPrimaryTextColor(
                    ThemeAttrs.getThemedContext(this, theme));
            }
        } else {
            primaryColor = fallbackColor;
        }
        accentColor = primaryColor;
        theme = ThemeAttrs.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeAttrs.getInactiveColor(
                ThemeAttrs.getThemedContext(this, theme), primaryColor);
        }
        // Make sure the music controls have appropriately tinted buttons.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, both time labels and the title take the primary color;
        // shuffle and repeat take the accent, matching their off state in the icon updaters.
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }
    private void showToast(String message)
    {
        // Null or empty messages are skipped; one Toast is reused and only its text changes.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // The write-settings step records the pending request too; OK opens the system settings
        // screen for this package with ITEM_WRITE_SETTINGS as the request code, and Cancel or
        // dismissing clears it.
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                    startActivityForResult(intent, ITEM_WRITE_SETTINGS);
                    break;
                }
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Below VERSION_CODES.M write-settings access is not checked at runtime, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying;
        // Example: title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)";
        // a remote item adds a space and its URI. With no title only the URI is used. The result
        // is then formatted with listening_to, even for a null item.
        if (item != null) {
            StringBuilder sb = new StringBuilder();
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(trackTitle).append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                } else {
                    sb.append(trackTitle);
                }
                if (item.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    // Append the track URI.
                    sb.append(item.uri);
                }
            } else {
                String stationName = item.uri;
                if ((stationName != null) && (stationName.length() > 0)) {
                    sb.append(item.uri);
                }
            }
            nowPlaying = sb.toString();
        } else {
            nowPlaying = "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio271590_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle on keeps the current drawable and uses the primary color; off or any other
            // value sets the shuffle icon in the accent color.
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String message)
    {
        if (playlist != null) {
            // The local list is shuffled right away when shuffle is turned on; switching to
            // sequential only changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only shuffle the service's playlist if it wasn't shuffled above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The choice is written as the enum name so getPlaylistMode can read it back with valueOf.
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; the playlist and service fallbacks
            // are used only when the preferences object is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Fall back to the playlist, then the audio service.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end up in the
            // primary color, while OFF and unknown values use the accent.
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service and the local playlist both get the mode, then the icon and the stored
        // preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same lookup order as getPlaylistMode, defaulting to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    // Synchronizes the cache states of the playlist's tracks with the
    // cached files and the playback state.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist, the audio
         * service and the cache service through it from a background thread.
         */
        Audio271590 activity;

        @Override
        protected Boolean doInBackground(Void... voides)
        {
            boolean hasChanged;
            Playlist tracks = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((tracks != null) && (activity.cacheService != null)) {
                // saveCache records whether storage can be read, so downloaded files can be
                // checked; downloadNewTracks records whether it can be written, which queued
                // downloads need.
                boolean saveCache = ExternalStorage.isReadable();
                boolean downloadNewTracks = ExternalStorage.isWritable();
                if (audioService != null) {
                    boolean playingPlaylist = tracks.matches(audioService.getPlaylist());
                    // When the service holds another list, the comparison item is
                    // AudioItem.empty(), so isNowPlaying tests each track against that instead of
                    // the service's track.
                    AudioItem nowPlaying = playingPlaylist ? audioService
                            .getCurrentItem() : AudioItem.empty();
                    int numTracks = tracks.size();
                    hasChanged = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    for (int index = 0; (index < numTracks) && !isCancelled(); index++) {
                        AudioItem item = tracks.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isNowPlaying = item
                                    .isSameAs(nowPlaying);
                            if (activity.cacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                                // Clear the downloaded flag if the file is gone.
                                if (cacheItem.downloaded
                                        && !(saveCache && activity.isCachedFilePresent(audioUri))) {
                                    // The downloaded flag is cleared when storage cannot be read or
                                    // the cached file is missing. The list then stops showing the
                                    // track as downloaded.
                                    activity.cacheService.setDownloaded(
                                            audioUri, false);
                                    hasChanged = true;
                                }
                                // A track marked PLAYING or STREAMING that is not the service's
                                // current track of this playlist is set back to STOPPED, unless
                                // the queued-download branch was taken instead.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED track is downloaded only when storage is writable.
                                // Live or non-cacheable tracks stay queued.
                                if (downloadNewTracks
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(
                                            item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isNowPlaying)) {
                                    // Reset a track that is no longer playing.
                                    activity.cacheService.setStatus(
                                            audioUri,
                                            CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // Update the state of the track now playing.
                            if (playingPlaylist && isNowPlaying) {
                                // The service's own state decides the status of its current track:
                                // streaming, playing or paused; a stopped service leaves that
                                // status unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUri,
                                                CacheItem.CacheState.STREAMING);
                                        hasChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(audioUri,
                                                CacheItem.CacheState.PLAYING);
                                        hasChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioUri,
                                            CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked against the
                    // files.
                    int numTracks = tracks.size();
                    hasChanged = false;
                    for (int index = 0; (index < numTracks) && !isCancelled(); index++) {
                        AudioItem item = tracks.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.cacheService.containsItem(audioUri)
                                    && activity.cacheService.getItem(audioUri).downloaded
                                    && !(saveCache && activity.isCachedFilePresent(audioUri))) {
                                activity.cacheService.setDownloaded(
                                        audioUri, false);
                                hasChanged = true;
                            }
                        }
                    }
                }
            } else {
                hasChanged = false;
            }
            return Boolean.valueOf(hasChanged);
        }
        @Override
        protected void onCancelled()
        {
        }
        @Override
        protected void onPostExecute(Boolean hasChanged)
        {
            // The list is redrawn only when the task finished without being cancelled and some
            // entry changed.
            if (!isCancelled() && hasChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
