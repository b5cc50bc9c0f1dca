/*
 * Runs one audio playlist screen: a list of tracks, a bar of player controls and long-press
 * actions on each row. Playback runs in AudioService and downloads in AudioCacheService, which are
 * bound in onStart and released in onStop. The playlist is built from resource arrays or loaded
 * and expanded by Audio271607_PlaylistManager, which replies with broadcasts. The activity keeps
 * its own playlist field and the service's playlist in step, and may adopt the service's object
 * when both hold the same tracks. Shuffle and repeat modes live in shared preferences, so the
 * controls, the menus and every newly loaded list read the same persisted values.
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
 * Three listener roles meet here: taps on the control bar reach onClick, taps on a row reach
 * onItemClick, and long presses build their menu in onCreateItemContextMenu, with the choice
 * handled in onContextItemSelected.
 */
public class Audio271607 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Statics
    private static boolean isFirstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // UI fields
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; the service receiver compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;

    // Service fields
    private AudioService audioService;
    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, and is unregistered and set back to null in onStop, so one start/stop cycle never
     * registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only in cacheServiceConnection.onServiceConnected; onStop unbinds the cache connection
     * only while this is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Started once the cache service connects and cancelled in onStop, so a sync begun for one
     * visible period does not outlive it.
     */
    private CacheSyncTask cacheSyncTask;

    // Dialog fields
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
     * dialog's scroll view, onPrepareDialog scrolls back to it, and it resets to 0 whenever fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2; showTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and they pass through the saved Bundle under the
     * TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; a non-null value means a
     * fetch is in flight, and it is saved as "GettingTrackInfo" so a recreated activity knows a
     * track info request was under way.
     */
    AudioItem trackInfoPendingItem;
    /**
     * Running metadata task for the pending item; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null; isNewHtml compares against
     * it so the same stream is not looked up again and its dialog opens at once with empty
     * metadata.
     */
    volatile String lastBadHtml;

    // Playlist fields
    private boolean playlistExpandable;
    /**
     * When true, playTrack(0) runs once on the first service connection or playlist refresh, and
     * the flag is cleared there.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item captured in onCreateOptionsMenu; its expanded action view serves as the busy
     * indicator while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the busy indicator made before the menu existed;
     * onCreateOptionsMenu honours it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item at all; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; the dialog's OK button and cancel both clear it, and
     * onCreate uses it to pick the playlist age limit.
     */
    boolean showingTrackInfo;

    /**
     * The activity's list; when the service holds a playlist that matches, this field is pointed
     * at the service's own object so both share one current index and state.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; share text uses it to name
     * the app when no track text is available.
     */
    int themeIndex = -1;

    private CacheSession cacheSession;

    // Permission fields
    private int pendingPermissionCode = -1;
    /**
     * Despite its name, this holds the list position of the long-pressed track, because
     * onContextItemSelected passes the row index here; -1 means none.
     */
    private int pendingRingtoneType = -1;

    // Audio player UI fields
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Audio player fields
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused, so each new message updates the same toast
     * instead of building another.
     */
    private Toast errorToast = null;
    /**
     * Both colours are overwritten by applyThemeColors: primary tints active controls and
     * secondary tints indicators for modes that are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested is set before bindService so onStart does not bind again while a
     * connection is still pending; onStop unbinds when either flag is set, since the binding
     * exists from the bindService call onward.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Context menu and share action switches
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-state blink; flipped on every blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; dialog changes triggered by metadata callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * On connection the service object is taken from the binder, the seek bar and blink state are
     * refreshed, and the playlists are reconciled: an empty service list receives ours, and a
     * matching one replaces ours so both sides share it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the cast assumes AudioService binds
            // with a ServiceBinder.
            Audio271607.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio271607.this.serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                startBlinking();
            }
            // Sync playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this list at index 0 with autoplay off, so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A deferred autoplay runs only here or in refreshPlaylistView, whichever comes
                // first, then the flag is cleared.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the persisted preferences rather than the service's own modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio271607.this.serviceBound = false;
        }
    };
    /**
     * When the cache service connects it selects this screen's cache file, then a CacheSyncTask
     * reconciles each track's cache record with the files and the player; on disconnect the
     * references are cleared so menu actions fall back to intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file must be selected before the sync task starts, because the task reads
            // records through this service.
            audioCacheService.selectCache("Audio271607_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio271607.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSession = null;
            audioCacheService = null;
        }
    };

    // Runnables
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so the chain ends by itself on pause or stop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 from the service means no position is known; the label then
                    // shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker under the "material"
        // key.
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Builds share text for one item as "title (artist, album, year)" with missing parts dropped;
     * for example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Remote
     * items get their uri appended after a space. With no title, the uri alone is used, or "" when
     * the uri is empty too.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised block is added only when at least one of artist, album or year
                // is non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String extraString = title + " (";
                    if (hasArtist) {
                        extraString += artist;
                        if (hasAlbum) {
                            extraString += ", " + album;
                        }
                        if (hasYear) {
                            extraString += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        extraString += album;
                        if (hasYear) {
                            extraString += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        extraString += year;
                    }
                    title = extraString + ")";
                }
                // Remote tracks also carry their uri in the text, so the shared message holds a
                // link to the stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
                else {
                    title = "";
                }
            }
        }
        else {
            title = "";
        }
        // The result always passes through the listening_to format; callers still test the
        // returned length before falling back to the app name.
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of setting a sound: the pending pair is stored first so dialog callbacks and
     * onRequestPermissionsResult can pick it up later. Without external storage write permission
     * it either shows a rationale dialog or requests at once; with permission it sets the sound
     * now.
     */
    private void setSoundWithPermission(int pendingPermissionCode, int pendingRingtoneType) {
        this.pendingPermissionCode = pendingPermissionCode;
        this.pendingRingtoneType = pendingRingtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionPrompt(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart.
                                ActivityCompat.requestPermissions(Audio271607.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio271607.this.pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio271607.this.pendingPermissionCode = -1;
                                Audio271607.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio271607.this.pendingPermissionCode = -1;
                        Audio271607.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // No rationale needed: the system permission request goes out directly with the
                // same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
            }
        }
        else {
            // Maps the menu code to the RingtoneManager type: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). For example, choosing alarm sound on row
            // 5 calls setSoundWithPermission(3, 5), which ends in startSetSound(5, 4).
            switch (pendingPermissionCode) {
                case 1:
                    startSetSound(pendingRingtoneType, 1);
                    break;
                case 2:
                    startSetSound(pendingRingtoneType, 2);
                    break;
                case 3:
                    startSetSound(pendingRingtoneType, 4);
                    break;
                default:
                    break;
            }
            // Cleared after use so a later permission or activity result cannot replay the
            // request.
            this.pendingPermissionCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the oldest age it
     * should accept; the answer arrives as one of the PlaylistManager broadcasts, and
     * PLAYLIST_NOT_LOADED falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271607.PlaylistManager.action.LOAD", null, Audio271607.this, Audio271607_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271607_playlist.json");
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * ShoutcastInfo.empty() is compared by reference, so only that exact instance, or null, counts as
     * no metadata.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A live stream's current song is placed under the station title after a blank
                // line, for example "Station", empty line, "Song".
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status counts as online. The block is five lines: status,
            // listeners, peak, max and bitrate.
            String onlineStatus = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // Each line ends with the platform line separator except the bitrate line, so the
            // block carries no trailing newline.
            trackInfoShoutcast = onlineStatus + eol;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so on this path onPrepareDialog hides
        // those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Despite the name, this finishes a track info request: it forgets the task and pending item,
     * then through the handler swaps the progress dialog for the info dialog filled from the given
     * metadata.
     */
    private void buildContextMenuItems(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoPendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one with a new cancel listener.
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A null result for a live stream records its uri in lastBadHtml; the next
                    // request for the same stream then skips the lookup.
                    if (info == null && item.type.isLive()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour and keeps its current drawable; SEQUENTIAL
     * and any other value reset the plain shuffle drawable and tint it with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * persists the mode under "PLAYLIST_MODE" and shows the message if one is given; the options
     * menu passes null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist p = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when it does not hold the same tracks
                    // as the activity's list, which was shuffled just above, so one list is not
                    // shuffled twice.
                    if (!p.hasSameTracks(playlist)) {
                        p.shuffle();
                    }
                }
                else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored so loadShuffleMode can read it back with valueOf; commit
                // writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the secondary colour; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, updates the icon and persists
     * it under "REPEAT_MODE"; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * tap outside reaches only cancelListener.
     */
    private void showPermissionPrompt(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio271607.this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button counts as current only when the service is playing this screen's list, so
     * playback of another list shows the play button here; exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean iPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (iPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (iPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise checks for
     * a file at the cache service's local path for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the stream last recorded as having no metadata.
     */
    private boolean isNewHtml(String changedHtml) {
        return changedHtml != null && !changedHtml.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when system settings are not writable: the prompt opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * picks up the stored pending pair when the user returns.
     */
    private void requestWriteSettingsPermission(int pendingPermissionCode, final int pendingRingtoneType) {
        this.pendingPermissionCode = pendingPermissionCode;
        this.pendingRingtoneType = pendingRingtoneType;
        showPermissionPrompt(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio271607.this.pendingPermissionCode = -1;
                        Audio271607.this.pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio271607.this.pendingPermissionCode = -1;
                Audio271607.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service without losing the track the service is on. If the
     * service plays a list that matches the new one, the current track is looked up in the new
     * list, first by item and then by uri, and made current there; a service playing an unrelated
     * list is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service is playing a different list, so it keeps its own playlist.
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when the item there is the one
                    // the service is playing; otherwise the index comes from a search of the new
                    // list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A track missing from the new list leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (errorToast == null) {
                errorToast = Toast.makeText(Audio271607.this, "", Toast.LENGTH_SHORT);
            }
            if (errorToast != null) {
                errorToast.setText(message);
                errorToast.show();
            }
        }
    }

    /**
     * A toolbarColor of -1 means no explicit colour: the primary colour then comes from the
     * toolbar theme's primary text colour, and keeps its previous value if the theme attribute is
     * missing. The secondary colour is the theme's inactive shade of primary, or primary itself
     * without a toolbar theme. Every control found in the layout is then tinted.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(Audio271607.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(Audio271607.this, toolbarTheme));
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        // Without a toolbar theme, modes that are off use the same colour as active controls.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(Audio271607.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(Audio271607.this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Before Android M the code asks no write-settings question and reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio271607.this);
        }
        return true;
    }

    /**
     * Sets the track at trackPosition as the sound of the given RingtoneManager type through
     * SetRingtoneService. It refuses with a toast when external storage is not mounted, when there
     * is no playlist or item, when the track is a live stream, or when a ringtone is requested on
     * a device without telephony.
     */
    private void startSetSound(final int trackPosition, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem currentItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    currentItem = playlist.getItem(trackPosition);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLive()) {
                        Toast.makeText(Audio271607.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio271607.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio271607.this, SetRingtoneService.class);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio271607.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio271607.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio271607.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted, the RingtoneManager values for ringtone, notification and
     * alarm; any other type throws.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the row current and, when the adapter has an item there and the service is known,
     * hands the list to the service and starts it with the play action and the track index.
     * trackTitleView is cleared so the next updateSeekBar looks the view up again and refreshes
     * the title.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Audio271607.this, audioService.getClass());
            i.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", position);
            startService(i);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and
            // onServiceConnected refreshes the seek bar; otherwise the refresh happens now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or points the
     * existing one at the current list, then scrolls to the row saved by savePlaybackPosition.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271607));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playlistMatchesCurrent = playlist.matches(audioService.getPlaylist());
                // A deferred autoplay starts only if the service is stopped, or paused on a
                // different list; a paused session of this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF; the fallbacks to the list, the service
     * and OFF are used only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences,
     * with 0 when no row is fully visible, plus the list's player state and current index;
     * refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used throughout: true only when the service is known and plays a list that matches
     * this screen's list, so events from another list do not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The label is forced visible so stopping never leaves it hidden mid-blink; nothing happens
     * until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar lazily, then shows position 0 and "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns service broadcasts into UI changes, but only while the service plays this screen's
     * list. STATE_CHANGED switches buttons, blinking and the seek bar per state; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio271607.this.isPlayingCurrentPlaylist()) {
                if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
                    // The state extra must be a PlaybackState constant name; a broadcast with null
                    // or an unknown name is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    }
                    catch (RuntimeException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the pause button and the service's now-playing text,
                        // stops blinking and resets the position to 0:00.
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
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Any title other than the no_track message is cleared when playback
                            // stops; a no_track message stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each can show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without the position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track message. While the service is
                    // stopped, new text is blanked unless the title already shows no_track, so a
                    // stopped player does not show a stale track name.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.melvivan.musikpilihan.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Service errors take over the title line; a broadcast without a message
                        // is ignored.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of this list's tracks with the files on storage and with what
     * the service is playing. The activity field must be set before execute; doInBackground
     * returns whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio271607 activity;

        /**
         * Cancellation needs no clean-up; onPostExecute checks isCancelled itself.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Fields are copied once at the start, so one pass works on one list and one service
            // even if the activity replaces them meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean changed;
            if (playlist != null && activity.audioCacheService != null) {
                // Readable storage means cached files can be used; writable storage means queued
                // downloads may start.
                final boolean fileCacheEnabled = ExternalStorage.isReadable();
                final boolean automaticCachingEnabled = ExternalStorage.isWritable();
                if (audioService != null) {
                    boolean playlistMatchesCurrent = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, an empty item stands in as the current
                    // item.
                    if (playlistMatchesCurrent) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int size = playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag stands only while storage is readable
                                // and the file still exists. Otherwise it is cleared.
                                if (cacheItem.downloaded && !(fileCacheEnabled && activity.cachedFileExists(uri))) {
                                    // A downloaded flag is cleared when storage is unreadable or
                                    // the file is gone.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only when storage is writable
                                // and the track is cacheable and not a live stream.
                                if (automaticCachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // A queued track starts downloading only if writable storage
                                    // allows it and the track is cacheable and not live.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatchesCurrent || !sameItem)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one is reset; for example, track 3 left
                                    // PLAYING while the service now plays track 5 becomes STOPPED,
                                    // and track 5 is marked below.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistMatchesCurrent && sameItem) {
                                // The current track's record follows the live service state:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and no
                                // change in any other state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(fileCacheEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is; otherwise the bar takes the
     * swatch colour. The controls are tinted from primaryDarkColor, where -1 again falls back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryDarkColor) {
        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts expansion of the track resource arrays by the playlist manager: a playlist shell with
     * this screen's id and persisted modes is handed over through the static setCurrentPlaylist
     * before the intent goes out. The service is asked to save after expanding, and the busy
     * indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271607.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio271607_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio271607/playlist_754665_591227_271607";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio271607_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271607_track_files);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271607_track_titles);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271607_track_descriptions);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271607_track_types);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271607_playlist.json");
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * statusText changes even when the title view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Before the menu exists, the request is remembered and carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred request is always dropped, even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. It is enabled only
     * when the service plays this list; its maximum is the track duration, the progress chain
     * starts while playing, and the play and pause buttons are brought in line.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A cleared title view, as left by playTrack and onStop, is the signal to
                    // refresh the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 from the service shows as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only for this list's playback; the time label follows
                // the thumb even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list reaches the playlist manager through its static setter before the SAVE intent is
     * started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271607.PlaylistManager.action.SAVE", null, Audio271607.this, Audio271607_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271607_playlist.json");
        Audio271607_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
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
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info needs an item; the ringtone entry also needs
     * telephony; each entry can be switched off by its enabled flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 cache a track that is cacheable and not live.
            if (item != null && item.isCacheable() && !item.type.isLive()) {
                // current needs the service to be playing this list at this row; the short-circuit
                // means audioService is known to be non-null whenever current is true.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                addCacheEntries(menu, position, item.uri, audioCacheService, current, current && audioService.isPaused());
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271607_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request 50 is the return from the write-settings screen: if writing is now allowed and a
     * request is pending, the storage permission step follows; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts at the list's current index, or 0 without a
     * list; pause and stop go straight to the service. Previous and next drive the service only
     * when it plays this list, and otherwise move this list's current index and redraw rows
     * without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio271607.this, audioService.getClass());
                    intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio271607.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio271607.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (i == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio271607.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (i == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio271607.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (i == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, not the list's, so it always agrees with
                // the icon.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (i == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu; NO_POSITION and unknown
     * groups go to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows track info and 11
     * to 19 act on the cache or the player.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // When settings are already writable the request goes straight to the storage
                    // step; otherwise the write-settings prompt comes first.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem foundItem = playlist.getItem(index);
                            if (foundItem != null) {
                                // Share text for a row falls back to the app name when empty.
                                String text = buildNowPlayingText(foundItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio271607.this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(Audio271607.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio271607.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLive();
                            // The item is parked for onPrepareDialog(3), which starts the metadata
                            // fetch.
                            trackInfoPendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
                            // With the cache service bound the download starts directly with
                            // autoplay; otherwise an intent starts the service, and
                            // AudioCacheServiceReceiver plays the track when it is announced with
                            // AUTOPLAY.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
                            if (audioCacheService != null) {
                                // The bound call returns at once; the intent path is used only
                                // when no cache service is bound.
                                audioCacheService.downloadFile(item1.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one the entry
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, and stop below, act only when this row is the current track of the
                    // list the service is playing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionReset;
                        // Restart: the current track is sought to 0 in the player and its stored
                        // progress cleared; any other track only has its stored progress cleared,
                        // which needs the cache service. Rows are redrawn only when something was
                        // reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            positionReset = true;
                        }
                        else {
                            positionReset = false;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound service when available, otherwise by
                                // intent.
                                audioCacheService.deleteItem(item1.uri);
                                break;
                            }
                            Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores the saved dialog,
     * permission and refresh state, and then gets a playlist. If the manager is idle, an
     * expandable list is loaded from its saved JSON and a fixed list is built from resources at
     * once; if the manager is busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271607_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight counts as restoring track info even when the info dialog itself
            // was not showing.
            restoringTrackInfo = trackInfoPendingItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }
        else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        // A load or expansion still running, for example from the previous instance after a
        // rotation, is not started again; its broadcast delivers the list.
        if (!Audio271607_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271607_track_types, R.array.Audio271607_track_files);
            // The refresh item is offered only for expandable lists.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when a track info dialog is being restored, else accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio271607/playlist_754665_591227_271607";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio271607_track_files,
                        R.array.Audio271607_track_titles, R.array.Audio271607_track_descriptions,
                        R.array.Audio271607_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flags are computed here, since no saved state can
            // supply them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271607_track_types,
                        R.array.Audio271607_track_files);
            }
            if (Audio271607_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated anew for each dialog and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running fetch and removes itself so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoPendingItem = null;
                            removeDialog(3);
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

    /**
     * Share is forced onto the action bar when enabled, and removed otherwise. The refresh item is
     * kept and captured only when needRefreshAction is set, and a busy indicator requested earlier
     * is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch so its callback does not arrive after destruction, and
     * stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoPendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Repeat items need a list.
     * Share builds text from the service's now-playing text plus a remote uri, else from the
     * list's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio271607.this, themeIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved every time the screen leaves the
        // foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section, artist, album, year, stream status and description, is shown
     * only when its text is non-empty, with a fallback title. For dialog 3, the fetch for the
     * pending item starts: live streams use MetadataTask, assets AssetMetadataTask and other
     * tracks RemoteMetadataTask, and every path ends in buildContextMenuItems.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                }
                else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                }
                else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                }
                else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                }
                else {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        }
        else if (id == 3) {
            // Read into a final local so the listener and the posted runnable refer to this item
            // even if the field changes later.
            final AudioItem pendingItem = this.trackInfoPendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLive()) {
                    // A stream already found to have no metadata skips the lookup and opens with
                    // empty metadata.
                    if (isNewHtml(pendingItem.uri)) {
                        this.trackInfoPendingItem = pendingItem;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                buildContextMenuItems(pendingItem, info);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        buildContextMenuItems(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.trackInfoPendingItem = pendingItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            buildContextMenuItems(pendingItem, info);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            // Assets live under the playlist folder when one is set; for example
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String url = pendingItem.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the request is cleared and the
                            // dialog still opens, with empty metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoPendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buildContextMenuItems(pendingItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example when a fetch was cancelled, the progress
                // dialog is removed instead of waiting for a result that never comes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the persisted modes, so the menu matches
     * the icons; unknown repeat values tick Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = loadShuffleMode();
                int menuId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode1 = loadRepeatMode();
                int menuId;
                switch (repeatMode1) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending codes from setSoundWithPermission, mapped again to
     * RingtoneManager types 1, 2 and 4; a denial or an empty result sets nothing. The pending pair
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Reloads an expandable list on return: EXPANDED expands again and SAVED loads the saved copy
     * with a one-day age limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio271607_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the view only while the info dialog is showing;
     * otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoPendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionCode", pendingPermissionCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    /**
     * Binds both services once per start, skipping while a bind is pending, registers the four
     * broadcast receivers and refreshes the seek bar. The player binding uses the service START
     * action with player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio271607.this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.melvivan.musikpilihan.audio.action.START", null, Audio271607.this, AudioService.class);
            i.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds both services, unregisters all receivers and clears cached views, so
     * onStart rebuilds each of them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy keeps this copy from being written over its
        // work.
        if (playlistExpandable) {
            if (!Audio271607_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
     * list, give it the persisted modes, sync it with the service and refresh the screen; a load
     * also writes the list back to its file. PLAYLIST_NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds one matching the old list, in which case the new list is handed to the
                // service below.
                boolean playlistMatchesCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio271607_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is written back at once.
                    savePlaylistToFile();
                    if (playlistMatchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused session of this list resumes blinking after the reload.
                        startBlinking();
                    }
                }
            }
            else if ("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio271607_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playlistMatchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion has finished, so the busy indicator goes away even when the manager
                // supplied no list.
                hideRefreshAction();
            }
            else if ("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melvivan.musikpilihan.Audio271607.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Download and play: a track of this list that the cache service announces with
            // AUTOPLAY plays as the long-press Play entry plays it.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
            // The intent action is not checked, so both DOWNLOADED and ALREADY_IN_CACHE play the
            // track when AUTOPLAY is true and the uri is in this list; index is -1 without a list
            // or when the uri is absent.
            if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0) {
                playTrack(index);
            }
        }
    }
}
