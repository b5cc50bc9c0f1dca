/*
 * Runs a music-player screen. It lists tracks in a RecyclerView, wires the play, pause, previous,
 * next, shuffle and repeat controls, and sends playback commands to AudioService as intents while
 * reading live state from the bound service. When the playlist is expandable it comes from
 * Audio271658_PlaylistManager, which loads or expands it in the background and answers by
 * broadcast; otherwise it is built straight from resource arrays. onStart binds AudioService and
 * AudioCacheService and registers four receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so code that touches either service must tolerate a null reference. Shuffle
 * and repeat modes persist in shared preferences, and long-press entries set ringtones, share,
 * show track info or manage cached downloads.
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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so a row tap reaches onItemClick and a long press reaches
 * onCreateItemContextMenu; the chosen menu entry then comes back through onContextItemSelected.
 */
public class Audio271658 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the track rows. refreshList creates its adapter once and afterwards only hands it new
     * playlists, which is why several methods cast getAdapter() to PlaylistAdapter or call
     * notifyDataSetChanged on it after changing playlist or cache state.
     */
    protected RecyclerView recyclerView;
    /**
     * Lays out the rows and is also read by savePlaybackState for the first fully visible row;
     * refreshList scrolls back to that stored row when the list is rebuilt.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh entry; while it is null,
     * showRefreshButton cannot expand it and records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Decides whether the options menu keeps the refresh entry. It is set whenever the playlist is
     * found to be expandable and is carried across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand rather than one built in place; onStop saves the playlist and onRestart reloads or
     * re-expands it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call plays track 0. onCreate clears it
     * before deciding how to obtain the playlist.
     */
    private boolean pendingPlaylistSync;
    private static boolean firstRun = true;
    /**
     * Set when the platform asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu replays it, hideRefreshButton clears it, and it survives recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, showTrackInfo sets it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after the description text is set, so a rotated dialog reopens
     * at the same place.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what the info dialog displays. showTrackInfo fills them,
     * onSaveInstanceState saves them, and onPrepareDialog hides any section whose value is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose metadata request failed; hasNewHtml returns false for it,
     * so a repeat request for the same stream skips the network and shows the basic info straight
     * away. Declared volatile so a write from one thread is visible to others.
     */
    volatile String lastBadHtml;
    /**
     * White is treated as unset: onCreate replaces it with the value from
     * AppUtils.getAppNameResId, and the share code passes it to AppUtils.getAppName when it falls
     * back to the app name.
     */
    int accentColor = Color.WHITE;
    /**
     * The inflated content of the info dialog; kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private int toolbarColor;

    /**
     * The list shown on screen. It can be a different object from the service's playlist, so
     * matches() is what decides whether both describe the same tracks; playlist manager broadcasts
     * and onServiceConnected can replace it.
     */
    private Playlist playlist;
    /**
     * Track whose info the progress dialog is fetching. It is saved as a parcelable, so a
     * recreated activity knows a request was in flight, and it is cleared once showTrackInfo runs
     * or the request is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Ringtone kind waiting on a permission, using the same 1, 2 and 3 as the menu groups; -1
     * means nothing is pending. It is always set and cleared together with pendingItemIndex.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index of the track a pending ringtone request applies to; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart; STREAM is only the value before the first
     * start.
     */
    private PlayerType audioType = PlayerType.STREAM;

    /**
     * Looked up lazily by findViewById and kept, so updatePlayPauseButtons can toggle visibility
     * without repeated lookups.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy;
     * onServiceDisconnected leaves it set, so serviceBound rather than this field tells whether
     * the binding is live.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only when the field is null, and onStop unregisters and nulls it, so repeated start and stop
     * cycles never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Last text given to setTitleText, even when no title view exists yet; it is saved and
     * restored, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    private CacheSession cacheSession;
    private boolean cacheBound;
    /**
     * Null until the cache service binds and again after it disconnects; callers then fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * One toast is reused so that quick repeated mode changes replace the visible message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Started each time the cache service connects and cancelled in onStop, so no refresh runs
     * while the screen is stopped.
     */
    private Audio271658.RefreshCacheStateTask cacheRefreshTask;
    /**
     * Tint for active icons and text; applyThemeColors overwrites this starting value from the
     * toolbar theme or a palette swatch before it is used.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor by
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBinding marks a bindService call not yet undone. onStart binds only when neither flag
     * is set, and onStop unbinds when either is, because a bind still in progress must also be
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Can activity set ringtone, notification, and alarm sounds?
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * Gates the Share entry of the long-press menu; shareInActionBar instead decides whether the
     * toolbar share item is pinned to the bar or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    // For blinking current time when paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, producing a blink.
     * Callers start it when playback pauses and stop it, forcing the label visible, on Playing,
     * Stopped or Preparing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet, since setCurrentTimeText fetches it
            // lazily; ticks before that do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the dialog updates in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // For detecting screen rotation
    private int lastRotation = -1;

    /**
     * Reconciles the screen playlist with the service's when AudioService binds: an equivalent
     * service list replaces the local object, an empty or missing one is replaced by the local
     * list, and a different non-empty list is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast assumes AudioService returns a ServiceBinder whose serviceRef points at the
            // service itself.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first so the controls match the service before the
            // playlist is reconciled.
            updateSeekBar();
            // A service already paused on this list resumes the blinking time display that the
            // Paused broadcast would otherwise have started.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        // Adopting the service's own object means the current index and player
                        // state are shared, so later isCurrentIndex and matches checks on the
                        // screen list see what the service sees.
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must also show the adopted object, or row states would be
                        // drawn from the old copy.
                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks yet, so the screen's list becomes the service
                    // playlist; startIndex and auto play are reset the same way wherever this
                    // class hands a list to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A play request deferred until binding runs here, starting from the first track,
                // and is then cleared so it runs once.
                if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is available.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Selects this screen's cache file on the service, then starts RefreshCacheStateTask to bring
     * each track's cache state in line with the files on disk and what the player is doing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            // The cache file is chosen before the refresh task starts, so the task's lookups run
            // after it.
            audioCacheService.selectCache("Audio271658_cache.dat");
            cacheRefreshTask = new RefreshCacheStateTask();
            // The task reads the playlist, both services and the recycler view through this
            // reference.
            cacheRefreshTask.activity = Audio271658.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // All three are cleared so callers switch to the intent-based fallbacks.
            cacheBound = false;
            cacheSession = null;
            audioCacheService = null;
        }
    };

    /**
     * Builds the lowercase name audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Activity title for Analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio271658_activity_title);
        return title;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Type of activity for Analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of the screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing the material
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Wires the views, restores saved UI state and then either asks the playlist manager for the
     * playlist or builds it from resources; with an expandable list, playlist can still be null
     * when this returns and arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271658_activity_title);

        // The control bar comes from a stub; setInflatedId(NO_ID) lets the inflated layout keep
        // its own id, and a null inflate result hides the stub.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Existing references are kept, and the lookup runs only when a button has not been found
        // yet.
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
        // Declares that adapter changes do not alter the RecyclerView's own size, so it need not
        // re-measure itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs only while the colour still holds its white starting value.
        if (accentColor == Color.WHITE) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean needToRestoreInfo = false;
        // Restores the info dialog state first, because whether a request was in flight affects
        // how the playlist is loaded further down.
        if (savedInstanceState != null) {
            // Restore the getting/showing track info UI
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress info request counts like a visible info dialog when choosing the
            // playlist's max age below.
            if (this.gettingTrackInfoItem != null) {
                needToRestoreInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTitleText puts the text back on screen as well as into
            // statusText.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restore the fields for refresh action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Defaults of -1 mean no permission request was pending when the state was saved.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        // Cleared unconditionally, so a recreated screen never auto-plays from a sync requested
        // before recreation.
        pendingPlaylistSync = false;
        // When the manager is idle the playlist is fetched now; when it is busy, its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the list instead.
        if (!Audio271658_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271658_track_types,
                    R.array.Audio271658_track_files);
            if (playlistExpandable) {

                // The playlist is expandable - load it
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long MILLISECONDS_PER_DAY = 86400000;
                long maxage = MILLISECONDS_PER_DAY;

                // If we're showing or preparing to show the track info dialog, there is no need to load now
                if (showingTrackInfo || needToRestoreInfo) {
                    // The max age passed to the manager drops from one day to 0.
                    maxage = 0;
                }

                // Sends a LOAD request; PlaylistManagerReceiver receives the outcome.
                refreshPlaylist(maxage);
            } else {

                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio271658/playlist_754665_591227_271658";
                expander = expander.fromResources(this, R.array.Audio271658_track_files,
                        R.array.Audio271658_track_titles, R.array.Audio271658_track_descriptions,
                        R.array.Audio271658_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The list is complete at once, so refreshList can create the adapter immediately.
                playlist = expander.build();
                refreshList();

            }
        } else {
            // Playlist manager is ready, but is it expanding?
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271658_track_types,
                        R.array.Audio271658_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }

            // Shows refresh progress while an expansion started elsewhere is still running.
            if (Audio271658_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If necessary, add the Ads to the page
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current device rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation constant of the default display is kept for comparison with later
        // rotations.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors read the foreground colour from the toolbar theme
        // rather than from a palette swatch.
        applyThemeColors(-1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the bar with its icon or removed from the menu.
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when the playlist is expandable; a progress request made
        // before the menu existed is replayed now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reads REPEAT_MODE from the shared mode file, defaulting to OFF. Enum valueOf never returns
     * null and throws IllegalArgumentException for a stored name that is not a constant, so the
     * playlist and service fallbacks run only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // The same preference file and key names are used by setRepeatMode, which writes them.
        SharedPreferences preferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the shuffle mode from the PLAYLIST_MODE key, defaulting to SEQUENTIAL; like
     * getRepeatMode, the fallbacks run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Called when a menu item is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries left unhandled here fall through to the base class at the end.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                savePlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                savePlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only once a playlist exists; otherwise they too go on to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The list position and playback state are stored before the expansion request, so
                // refreshList can scroll back to the same row once the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service's own class using the action the
                // service reports.
                if (audioService != null) {
                    Intent prevIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                result = true;
                break;
            case R.id.share:
                // The text comes from the service's now-playing title plus the URI of a remote
                // track, else from the selected playlist row, else from the app name. Example:
                // now-playing Song A on a remote track with URI u gives the listening_to text for
                // Song A, a space, then u.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a real title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // Got the current title
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                // If we don't have a message, include the app name
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // Share
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The menu encodes the action in the group id and the row index in the item id, as added by
     * onCreateItemContextMenu and addCacheEntries; an item id of -1 goes straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow: write-settings permission is
                // checked first, and without it the settings screen runs and resumes through
                // onActivityResult; with it the storage permission step follows.
                case 1:
                    // 1 = Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // 2 = Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // 3 = Set alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // 4 = Share
                    if (shareEnabled) {
                        // Stays null when the row or playlist is missing, in which case only the
                        // error toast appears.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                // Share
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio271658.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio271658.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // 6 = Show the track info
                    if (playlist != null) {
                        // The track is stored and progress dialog 3 shown; onPrepareDialog then
                        // starts the metadata request for gettingTrackInfoItem.
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLive();
                            gettingTrackInfoItem = item1;
                            Audio271658.this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // 11 = Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only cacheable, non-live tracks are downloaded. A bound cache service is
                        // called directly; otherwise an intent starts the service with the URI and
                        // an AUTOPLAY extra.
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                // Compared with the Download entry, only the last argument and the
                                // AUTOPLAY extra differ: true here, false there.
                                // AudioCacheServiceReceiver plays a track announced with AUTOPLAY.
                                audioCacheService.downloadFile(track.uri, false, true);
                            } else {
                                // Tell the service to download the specified file
                                Intent downloadIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD",
                                        null, Audio271658.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
                                Audio271658.this.startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // 12 = Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false, false);
                            } else {
                                // Tell the service to download the specified file
                                Intent downloadIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD",
                                        null, Audio271658.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
                                Audio271658.this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // 13 = Cancel Download
                    if (playlist != null) {
                        AudioCacheService cacheService = audioCacheService;
                        // Cancelling needs the bound cache service; when none is bound the entry
                        // does nothing.
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // Tell the service to stop downloading the specified file
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    // 14 = Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // 15 = Retry
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // 16 = Pause
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // 17 = Stop
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // 18 = Rewind
                    if (audioService != null && playlist != null) {
                        // For the playing track, rewind seeks the player to 0 and clears its
                        // stored cache progress; for another row only the stored progress is
                        // reset, which needs the cache service. The list is redrawn only when
                        // something changed.
                        boolean playing = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        boolean refresh = false;
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            refresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // 19 = Remove track from cache
                    if (playlist != null) {
                        // Like downloads, deletion calls the bound cache service directly or else
                        // sends a DELETE intent carrying the track URI.
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            } else {
                                // Tell the service to delete the specified file
                                Intent deleteIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE",
                                        null, Audio271658.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track.uri);
                                Audio271658.this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class result directly, skipping the result
                    // assignment below.
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    // Asks for permission to write to system settings
    private void requestWriteSettingsPermission(int type, int requestCode) {
        pendingPermissionType = type;
        pendingItemIndex = requestCode;

        // If we don't yet have permission to modify system settings...
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                                startActivityForResult(intent, 50);
                                break;
                            // The default label falls into the negative case, so any button other
                            // than OK clears the request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Asks for permission to write to external storage and handles the response
    private void requestRingtonePermission(final int permissionType, final int requestCode) {
        pendingPermissionType = permissionType;
        pendingItemIndex = requestCode;

        // Have we got permission to write to external storage?
        if (ContextCompat.checkSelfPermission(Audio271658.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio271658.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* - don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the ringtone kind 1, 2 or
                                        // 3, which onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio271658.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        // onRequestPermissionsResult handles the response
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio271658.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);

                // onRequestPermissionsResult handles the response
            }
        } else {
            // We have the necessary permissions
            switch (permissionType) {
                case 1:
                    setRingtoneFromItem(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;

        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones only, telephony. Each failure shows a toast; success hands the item, folder
     * and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int rowToSet, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        // If external storage is available...
        if (mounted) {
            // Got the playlist?
            if (playlist != null) {
                // Get the selected item
                AudioItem item = null;
                // An out-of-range row leaves item null and ends in the could-not-get-item toast
                // instead of an exception.
                if (playlist.isValidIndex(rowToSet)) {
                    item = playlist.getItem(rowToSet);
                }

                // Got the item?
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a device with telephony
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds proceed without telephony; only the
                        // ringtone kind needs it.
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            // Tell the service to set the ringtone
                            Intent intent = new Intent(Audio271658.this, SetRingtoneService.class);
                            intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Handles the response to a permission request
    // onRequestPermissionsResult is called after the user either grants or
    // denies permission
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The track index comes from pendingItemIndex, set when the request was made.
        switch (requestCode) {
            // Request codes 1 to 3 are the ringtone kinds sent by requestRingtonePermission. An
            // empty result array, as on a cancelled request, or a denial simply ends the request.
            case 1: {
                // 1=Set ringtone (with permission to writing storage)
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // 2=Set notification sound (with permission to writing storage)
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // 3=Set alarm sound (with permission to writing storage)
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Codes not issued here go to the base class.
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the which argument; back or
     * an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Formats the title followed by artist, album and year in parentheses, keeping only the parts
     * present, then appends the URI of a remote track; without a title the URI alone is used.
     * Example: title Song, artist X, year 1999, no album gives Song (X, 1999).
     */
    private String describeTrack(AudioItem item) {
        String message = "";

        if (item != null) {
            // Got the AudioItem
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (gotArtist || gotAlbum || gotYear) {
                    message = title + " (";
                    if (gotArtist) {
                        message += artist;
                        if (gotAlbum) {
                            message += ", " + album;
                        }
                        if (gotYear) {
                            message += ", " + year;
                        }
                    } else if (gotAlbum) {
                        message += album;
                        if (gotYear) {
                            message += ", " + year;
                        }
                    } else if (gotYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message += title;
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, so even a null item yields that text with
        // an empty argument.
        return getString(R.string.listening_to, message);
    }

    // True if the device has telephony
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Telephony is assumed when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE
        // means none.
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    // True if we can modify system settings
    private boolean canWriteSettings() {
        boolean granted = true;

        // Before Android 6.0 (API 23) there is no runtime check, so permission is taken as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(Audio271658.this);
        }

        return granted;
    }

    // After the user makes a decision in the Settings dialog, see if we can continue
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 is the write-settings screen opened by requestWriteSettingsPermission.
            // The permission is checked again rather than trusting resultCode, and a request still
            // pending continues with the storage step.
            case 50:
                if (canWriteSettings()) {
                    // If we have a pending call, perform it
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the service and the screen list, redraws the indicator, stores it under
     * REPEAT_MODE and toasts a non-empty message; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        // Save it
        SharedPreferences preferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the screen list right away. The service list gets the mode too, but is
     * shuffled separately only when it does not hold the same tracks as the screen list; the mode
     * is then stored under PLAYLIST_MODE.
     */
    private void savePlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the playlist of the AudioService, too
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no screen list, the service list is always shuffled.
                boolean subList = playlist != null;
                if (subList) {
                    subList = audioPlaylist.hasSameTracks(playlist);
                }
                if (!subList) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);

        // Save it
        SharedPreferences preferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty text, and reuses one toast so each call replaces the text on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Try to reuse the same toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause so refreshList can restore
        // the scroll later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True when a service reference exists and its playlist matches the screen list; most updates
     * driven by the service are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Bind to the AudioService and listen to the broadcasts
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so preference changes take effect.
        audioType = PodcastPreferences.getPlayerType(this);

        // The binding flag is raised before bindService so a second onStart during a pending bind
        // does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to AudioService, creating if necessary
            Intent startIntent = new Intent("com.melvivan.musikpilihan.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; its connection starts the cache
        // refresh task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listen to AudioService broadcasts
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


        // Listen to SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver,ringtoneFilter);
            }
        }

        // Listen to PlaylistManager broadcasts
        if (playlistReceiver == null) {
            // PlaylistManagerReceiver handles these five playlist manager actions.
            IntentFilter playlistFilter = new IntentFilter("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Listen to AudioCacheService broadcasts
        if (cacheReceiver == null) {
            // Downloads that finish and files already cached are both passed to
            // AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Redraws the seek bar from whatever service state is already known; a new binding
        // triggers another update once connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio271658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Stop listening to AudioService
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening to AudioService broadcasts
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening to SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening to PlaylistManager broadcasts
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop listening to AudioCacheService broadcasts
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling titleView makes the next updateSeekBar reload the title from the service;
        // nulling seekBar ends the progressUpdater chain, which checks it.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    // Manages the SeekBar and its controlling objects
    private void updateSeekBar() {
        // Figure out the current time
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set the current text
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Ensure that PROGRESS updates during playback
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress chain that progressUpdater then
                        // continues on its own.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // list is the one playing; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    // Updates the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Continue updating PROGRESS every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Handles the response to a button click
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Hands the screen list to the service and plays its current index, or index 0 when there
        // is no playlist.
        if (viewId == R.id.play) {
            // Play button
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", track);
                playIntent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause button
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous button
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Move the selection in the playlist
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Next button
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                // Move the selection in the playlist
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // User wants to shuffle
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and a toast names the
            // new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Change to shuffle
                savePlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                // Change to sequential
                savePlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // User wants to repeat
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
            // step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Receiver for cache service broadcasts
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

    // Receiver for service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Act only if the activity is showing the current stream
            boolean playing = isPlayingPlaylist();
            if (playing) {

                if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
                    // The STATE extra must be a PlaybackState constant name; a broadcast with a
                    // missing or unknown string is ignored.
                    AudioService.PlaybackState state;
                    // Catching RuntimeException covers both the NullPointerException from a
                    // missing extra and the IllegalArgumentException from an unknown name.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateStr);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Only the blinking indicator and the buttons change on pause; the
                            // seek bar keeps its position.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A stopped player clears the title unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new title and the pause button immediately,
                            // before any audio plays.
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Redraw the list, since state affects item positions
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action)) {

                    // Update PROGRESS and current time as it plays
                    if (seekBar != null) {
                        // Missing positions count as 0.
                        int position = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }

                } else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. When the service is stopped, real text is
                    // blanked unless the title already shows no_track; for example Song A arriving
                    // after a stop is shown as an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);

                } else if ("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.melvivan.musikpilihan.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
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

            } else if ("com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Loaded and expanded broadcasts both adopt the manager's current list, reapply the stored
     * modes, sync it into the service and redraw; loaded also saves it and refreshes the seek bar,
     * expanded hides the progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean synchronizePlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist audioPlaylist;
            Playlist.RepeatMode repeatMode;

            if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                synchronizePlaylist = true;
                // Since && binds tighter than ||, syncing is off when there is no service, or when
                // the service has a list that does not match the previous screen list; the check
                // runs before playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {

                    synchronizePlaylist = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager's current playlist is a static handoff, set by savePlaylist and
                // expandPlaylist as well as by the manager.
                audioPlaylist = Audio271658_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    savePlaylist();

                    // audioService is non-null whenever synchronizePlaylist is true, because a
                    // null service cleared the flag above.
                    if (synchronizePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                synchronizePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {

                    synchronizePlaylist = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                audioPlaylist = Audio271658_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (synchronizePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.melvivan.musikpilihan.Audio271658.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Enum valueOf throws IllegalArgumentException for a status string that is not
                    // a constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    // Act on it
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    // Gives the new playlist to the AudioService, keeping the service's current track
    private void syncServicePlaylist(Playlist audioPlaylist) {
        if (audioService != null && audioPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.sync();

                // Is the new playlist different than the current AudioService playlist?
                if (!previousPlaylist.sameAs(playlist)) {

                    // Only a playlist with the same tracks takes over the AudioService position
                    if (!previousPlaylist.matches(audioPlaylist)) {
                        return;
                    }

                    // The old index is kept only if its item equals the service's current item;
                    // otherwise that item is searched in the new list, first as an item and then
                    // by URI. Example: the service plays URI u, which sits at row 5 of the new
                    // list, so row 5 becomes current.
                    int currentIndex = previousPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(previousPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {

                        // The current item does not equal the service item - use the service item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the same item in the playlist
                            currentIndex = audioPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try to find the same URI in the playlist
                                currentIndex = audioPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (audioPlaylist.isValidIndex(currentIndex)) {
                        audioPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service state lets savePlaybackState store it with the list.
                audioPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return fired, so the service ends up holding the new list
            // whenever both references exist.
            audioService.setPlaylist(audioPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The list is published to the manager before the SAVE intent is sent; the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.SAVE",
                null, Audio271658.this, Audio271658_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271658_playlist.json");
        Audio271658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            // Expanding the action view of the refresh item shows the progress; without an item
            // the request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a list carrying only the id, modes and owner, with no fromResources
     * call; the resource ids travel in the intent with SAVE_AFTER_EXPANDING set, and
     * PlaylistManagerReceiver adopts the manager's list on PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Regenerate the playlist file
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio271658_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio271658/playlist_754665_591227_271658";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio271658_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271658_track_files);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271658_track_titles);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271658_track_descriptions);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271658_track_types);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271658_playlist.json");
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age;
     * PlaylistManagerReceiver handles the loaded and not-loaded outcomes, the latter by expanding.
     */
    private void refreshPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271658.PlaylistManager.action.LOAD", null,
                this, Audio271658_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271658_playlist.json");
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Remember the list position and the playback state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Every key written here must match the one read in onCreate; the scroll offset is
        // captured only while the info dialog is shown.
        if (gettingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
        savedState.putInt("PendingPermissionType", pendingPermissionType);
        savedState.putInt("PendingItemIndex", pendingItemIndex);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while fetching it. Managed dialogs are
     * created once and reused, and onPrepareDialog fills them on each show; removeDialog forces a
     * fresh one next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder alertBuilder;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertBuilder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog(3) builds a fresh one; with no task running the dialog is
                // just dismissed.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Audio271658.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The running metadata task. showTrackInfo, cancelling the progress dialog and onDestroy clear
     * it.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task still running when the activity is destroyed is cancelled, and the blinker is
        // stopped so it no longer toggles the label.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each of artist, album, year, shoutcast and description shows its
        // heading, line and text only when its value is non-empty, and hides all three otherwise;
        // a missing title shows track_has_no_title.
        if (id == 2) {
            // Show the passed track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; it is restored only when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == 3) {
            // Show "getting track info" dialog
            if (gettingTrackInfoItem != null) {
                final AudioItem trackInfoItem = gettingTrackInfoItem;
                if (trackInfoItem.type.isLive()) {
                    if (hasNewHtml(trackInfoItem.uri)) {
                        // Read the shoutcast info of the stream
                        gettingTrackInfoItem = trackInfoItem;
                        MetadataTask.Listener callbacks = new MetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(trackInfoItem, info);
                            }
                            @Override
                            public void onError(String uri, int code) {
                                // Remembering the failed URI makes hasNewHtml skip the network for
                                // it next time.
                                lastBadHtml = trackInfoItem.uri;
                                showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                            }
                        };
                        MetadataTask task = new MetadataTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    } else {
                        // This stream failed to parse last time - show non-streaming info
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    }
                } else {

                    gettingTrackInfoItem = trackInfoItem;
                    MetadataTask.Listener callbacks = new MetadataTask.Listener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            showTrackInfo(trackInfoItem, info);
                        }
                        @Override
                        public void onError(String uri, int code) {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    };

                    if (trackInfoItem.isAsset()) {
                        // Read the metadata of a file in the assets
                        AssetMetadataTask task = new AssetMetadataTask(callbacks);
                        trackInfoTask = task;

                        try {
                            String filename = trackInfoItem.uri;
                            String folder = playlist.folder;
                            // A non-empty folder is prefixed to the asset name; for example folder
                            // music and URI a.mp3 open music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws an IOException when the asset cannot be opened, which
                            // the catch turns into an info dialog with no shoutcast data.
                            AssetFileDescriptor fileInfo = Audio271658.this.getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fileInfo});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // Posted so the info dialog is shown after this prepare call has
                                // returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Read the metadata of a remote file
                        RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With nothing to fetch, the progress dialog is removed through a posted
                    // runnable, so the removal runs after this prepare call finishes.
                    handler.post(new Runnable() {
                        // No item to get the info for - make sure the dialog is gone
                        @Override
                        public void run() {
                            Audio271658.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null URI or for the stream whose last metadata request failed.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // True if the cached copy of the file exists
    private boolean hasCachedFile(String uri) {
        // Needs the bound cache service, since the local path of the file comes from it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Clears the task state at once, then on the UI thread removes the progress dialog, builds the
     * title and shoutcast text, blanks artist, album and year, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem infoItem, final ShoutcastInfo scInfo) {
        // task is finished
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // != compares references, so only the exact object returned by
                    // ShoutcastInfo.empty() counts as no data.
                    if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
                        // Got the info
                        String newLine = System.getProperty("line.separator");
                        String stationName = scInfo.getSongTitle();
                        if (stationName.length() > 0) {
                            // With a song title the dialog title becomes the track title, two line
                            // separators, then the song title; an empty song title leaves the
                            // track title alone.
                            trackInfoTitle = infoItem.title + newLine + newLine + stationName;
                        } else {
                            trackInfoTitle = infoItem.title;
                        }
                        // A non-zero status reads as online; each statistic follows on its own
                        // line.
                        trackInfoShoutcast =
                                (scInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        scInfo.currentListeners, scInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        scInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        scInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        scInfo.bitrate);
                    } else {
                        trackInfoTitle = infoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These are always blanked, so onPrepareDialog hides the artist, album and
                    // year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status triggers a new expansion, and
        // SAVED reloads the file with the same one-day max age used in onCreate.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio271658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this screen's list; in every
        // other case play shows and pause hides.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Sets the text of the current time
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; without it the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Sets the text of the total time
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when no title view exists, so the text survives for
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the row as current, then plays it only when the adapter has an item for that row and a
     * service reference exists; with no service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        // Save the current item index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter's data, which refreshList keeps in step with
            // playlist.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item != null) {
            // Got the AudioItem
            // Play it
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Pass the index of the track to play
                playIntent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing titleView makes the following updateSeekBar take the title from the
                // service.
                titleView = null;

                // If the service is not bound, the play intent is reused to bind, and
                // onServiceConnected then updates the seek bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                // Shuffle only retints the current image; sequential mode also resets the drawable
                // before tinting it with the inactive colour.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // The later setColorFilter call replaces the earlier one, so the final tint is
                    // primaryColor, as for ONE_TRACK.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Color filter for the repeat icon indicates currently repeating
                    final int colorPrimaryRes = R.attr.colorPrimary;
                    final int activeColor = ThemeAttrs.resolveColor(this, colorPrimaryRes);
                    repeatButton.setColorFilter(activeColor);

                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Populates the context menu for the track at the specified index
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Get the track at position
        AudioItem item = null;
        // Offers entries only for a valid row. Group ids match the cases of onContextItemSelected,
        // and the item id carries the row index.
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);

            // Set the context menu title
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // A ringtone is only offered on devices with telephony
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The cache entries (groups 11-19) for a cacheable, non-live track.
            if (item != null && item.isCacheable() && !item.type.isLive()) {
                // The paused flag passed along is true only for the service's current track of
                // this list.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                addCacheEntries(menu, index, item.uri, audioCacheService, current, current && audioService.isPaused());
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background colour, so the control bar keeps its current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Android calls onUserLeaveHint when users press the home button
    }

    /**
     * With -1 the active colour comes from the primary text colour of the toolbar theme; otherwise
     * the swatch foreground is used. The inactive colour is derived from it when the theme
     * attribute resolves, and stays equal to it otherwise.
     */
    private void applyThemeColors(int foregroundColor) {

        if (foregroundColor == -1) {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the toolbar theme attribute did not resolve, so primaryColor keeps its
            // previous value.
            if (themeResId != 0) {
                primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = foregroundColor;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        ImageView prevNextImage = (ImageView) findViewById(R.id.prev);
        if (prevNextImage != null) {
            prevNextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        prevNextImage = (ImageView) findViewById(R.id.next);
        if (prevNextImage != null) {
            prevNextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
    }

    // Brings the cache states of the playlist's tracks up to date
    final class RefreshCacheStateTask extends AsyncTask {
        Audio271658 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean refreshList = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Read whether external storage can be read and written
                boolean autodelete = ExternalStorage.isReadable();
                boolean autodownload = ExternalStorage.isWritable();

                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean playingThisPlaylist = playlist.matches(service.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? service.getCurrentItem() : AudioItem.empty();

                    String uri;
                    int count = playlist.size();
                    // The loop checks for cancellation on each row, so onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            boolean currentTrack = item.isSameAs(currentItem);

                            // Handle cached TRACK files if they exist
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Is a downloaded file no longer usable?
                                if (cacheItem.downloaded && !(autodelete && activity.hasCachedFile(uri))) {
                                    // Mark the file as not available
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when storage is writable,
                                // and only for cacheable, non-live tracks.
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // This is an appropriate time to start auto downloading the file
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        // We can cache this kind of source
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Make sure this item is the current audio service playlist's current item
                                    if (!playingThisPlaylist || !currentTrack) {
                                        refreshList = true;
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // Is this AudioItem playing?
                            if (playingThisPlaylist && currentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        refreshList = true;
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        refreshList = true;
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (service.isPaused()) {
                                    refreshList = true;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }

                        }
                    }
                } else {
                    // The audio service is not running
                    String uri;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(autodelete && activity.hasCachedFile(uri))) {
                                // Mark the file as not available
                                activity.audioCacheService.setDownloaded(uri, false);
                                refreshList = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(refreshList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            // onPostExecute runs on the UI thread; a cancelled task or an unchanged result leaves
            // the list as it is.
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                // Redraw the cache indicators
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards hands it the current playlist, then scrolls
     * to the stored row.
     */
    private void refreshList() {
        // Prepare the list view and its Adapter
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio271658);
                recyclerView.setAdapter(adapter);
            } else {
                // Give the playlist to the existing adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Play the first track if a sync with the service is pending
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean synchronizePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !synchronizePlaylist)) {

                    playTrack(0);
                }

                pendingPlaylistSync = false;
            }
        }
    }

}
