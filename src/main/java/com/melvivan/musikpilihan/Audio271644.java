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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter; updatePlaylistView passes this instance for all
 * three roles when it creates the adapter.
 */
public class Audio271644 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; it is consulted only by
     * isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1 and is replaced once in onCreate by AppUtils.getAppNameResId; the share
     * fallbacks hand this value back to AppUtils.getAppName to build the "listening to" text when
     * there is nothing else to share.
     */
    int defaultColor = -1;
    /**
     * Set only by onToolbarSwatchReady when a real background color (not -1) arrives, and then
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text pushed through setStatusText, kept even when the title view is not found so it can
     * be saved in the Bundle and restored in onCreate; the Stopped and now-playing handlers
     * compare it against R.string.no_track.
     */
    private String statusText;

    /**
     * True when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays startRefreshProgress once refreshItem is known, and the flag
     * survives rotation through the Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Which sound action is waiting on a permission: 1 ringtone, 2 notification, 3 alarm; -1 means
     * nothing pending. It doubles as the request code for the storage permission request so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting to become a ringtone, notification or alarm sound;
     * reset to -1 together with pendingPermissionType whenever the permission chain ends, is
     * declined or is cancelled.
     */
    private int pendingItemId = -1;

    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists and is carried across rotation in the Bundle.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item whose action view acts as the progress spinner; null until
     * onCreateOptionsMenu finds it or when the menu drops it.
     */
    private MenuItem refreshItem;

    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; saved as a Parcelable
     * so a rotation mid-fetch can restart the fetch from onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it; cleared as soon as a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch gave back null; isNewInfoUrl uses it so a
     * second info request for the same stream skips the network and shows the item's own fields
     * directly.
     */
    volatile String lastBadHtml;
    /**
     * True while track-info dialog 2 should be on screen; the dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState reads it to capture the dialog's scroll position.
     */
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private static boolean initialized = true;

    private Toast toast = null;

    private Playlist playlist;
    private CacheSession cacheObserver;

    private AudioService audioService;
    /**
     * Set only in onServiceConnected, so it lags behind the bind call; serviceBindRequested covers
     * the gap in between.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart does not bind the player service a second
     * time while a connection is still on its way; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Tint for active controls; this translucent white stays in effect until applyControlColors
     * takes a color from the toolbar theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat indicators in their off state; applyControlColors derives it
     * from the toolbar theme, falling back to primaryColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These three flags gate both the context-menu entries and the handling of their groups in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the per-track share entry in the context menu; shareMenuVisible decides
     * whether the toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility to apply on the next blink tick; flipped after every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted through it run on the main thread; used to
     * swap the info dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Display rotation read once in onCreate; the shown code only records it.
     */
    private int displayRotation = -1;

    /**
     * Player-service connection; its connect callback is where the screen and the service first
     * agree on a single playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService instance; any other binder type fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlist reconciliation below, so it reflects
            // whatever the service already had at connect time.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlaylistCurrent())
                startBlinking();
            // Reconciles playlists only once both sides exist; when the connection arrives before
            // the playlist has loaded, PlaylistManagerReceiver performs the hand-over instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it unless it matches
                // this screen's list; a matching one replaces the local object so screen and
                // service share one instance.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's instance keeps its current index and player
                        // state, which the adapter then displays.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A deferred autoplay request is honoured here because playTrack needs the bound
                // service to do anything.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Run at the end so the shuffle and repeat icons reflect the persisted modes once
            // colors and playlist are settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still points at the old instance, and
            // onDestroy is where it is dropped.
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection: loads the cache index for this screen and then starts a pass that
     * reconciles cache entries with storage and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file must be loaded before CacheSyncTask starts, because the task reads
            // entries through containsItem and getItem.
            audioCacheService.loadCache("Audio271644_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the service reference makes every cache path fall back to intents or skip
            // work until the next bind.
            cacheServiceBound = false;
            cacheObserver = null;
            audioCacheService = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkOn is applied first and then inverted, so successive ticks alternate
                // between visible and invisible; stopBlinking forces VISIBLE afterwards whatever
                // the last tick left.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling seek-bar refresher: each run copies the service position into the bar and
     * label, and re-posts itself one second later only while the service reports playing, so a
     * pause or stop ends the chain on its next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00 instead of a
                    // formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio271644.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)"; title "Song" with only album "B" gives "Song (B)". A remote item
     * gets a space and its uri appended. With no title the bare uri is used, and a null item
     * leaves an empty string. The result is always passed through the R.string.listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder sb = new StringBuilder(title);
                // The parenthesis is written only if at least one of artist, album and year is
                // non-empty, and the present parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    sb.append(" (");
                    if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear)
                        sb.append(year);
                    sb.append(")");
                }
                trackTitle = sb.toString();
                // The uri is appended only on the titled path; the untitled branch below already
                // uses the uri as the whole text.
                if (item.isRemote())
                {
                    sb = new StringBuilder(trackTitle);
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(item.uri);
                    trackTitle = sb.toString();
                }
            }
            else
            {
                title = item.uri;
                if (title != null && title.length() > 0)
                    trackTitle = item.uri;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second step of the set-as-sound chain after the write-settings check. The pending type and
     * position are stored first because the grant arrives later in onRequestPermissionsResult. The
     * type (1, 2 or 3) is also the request code, so the result callback knows which
     * RingtoneManager type to use. When the permission is already held it acts at once and clears
     * the pending state.
     */
    private void requestStoragePermission(final int type, final int itemId)
    {
        pendingPermissionType = type;
        pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the system reports the user declined before;
            // its positive button issues the same request, while negative or cancel abandon the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio271644.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            // Maps the menu type to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM.
            switch (type)
            {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON, passing the accepted age
     * in milliseconds (86400000 is 24 hours). The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter makes the screen
     * rebuild the list through expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271644.PlaylistManager.action.LOAD", null,
                this, Audio271644_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271644_playlist.json");
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. ShoutcastInfo.empty() is compared by
     * reference, so only that exact shared object (or null) selects the plain branch. With a song
     * title the title becomes item title, a blank line, then the song title. Artist, album and
     * year are always emptied, so onPrepareDialog hides those sections for streams.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info != null && info != ShoutcastInfo.empty())
        {
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + property + property + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // One line per metric: online/offline from status (any non-zero counts as online),
            // current and unique listeners, peak, maximum, and bitrate, separated by the platform
            // line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivery point for MetadataTask results. Task and pending item are cleared immediately so a
     * later rotation does not restart the fetch, while the dialog swap itself is posted to the
     * main-thread handler.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed rather than dismissed so the progress dialog is rebuilt
                    // from scratch on its next request.
                    removeDialog(3);
                    fillTrackInfo(trackItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A null result marks this stream uri as failed, so isNewInfoUrl makes the
                    // next request show the item's own fields without fetching.
                    if (shoutcastInfo == null)
                        lastBadHtml = trackItem.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the current drawable with primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable and dim it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, then persists
     * it. The local list is reshuffled whenever SHUFFLE is chosen. The service list is reshuffled
     * only when it does not hold the same tracks as the local one, so a list shared between both
     * is not shuffled twice. The mode name is stored under PLAYLIST_MODE with commit, which writes
     * synchronously. A null or empty message (the menu path) shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and any unknown mode fall back to the
     * plain repeat drawable in inactiveColor, ALL_TRACKS to the plain drawable in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator, and
     * persists the name under REPEAT_MODE so getRepeatMode returns it on the next read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only while the service is playing this
     * screen's own list, play in every other case, including playback of some other list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlaylistCurrent();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the cache service to be bound; it maps the url to the service's local path and
     * checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getLocalPath(url)).exists();
    }

    /**
     * False for a null url or for the stream that last failed, which makes onPrepareDialog skip
     * the fetch.
     */
    private boolean isNewInfoUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound chain on devices where canWriteSettings is false. Pending
     * type and item are stored, and the positive button opens the system write-settings screen for
     * this package with request code 50; onActivityResult then rechecks the permission and
     * continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int itemId)
    {
        pendingPermissionType = type;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its position. When
     * the service's list is not the screen's current one but matches the new list, the current
     * index is carried over. The service's own index is kept if it still points at the service's
     * current item; otherwise the current item is looked up in the new list, first as an item and
     * then by uri. Example: service index -1 with current item X at position 5 of the new list
     * gives index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.sameAs(playlist))
                {
                    // A service playlist that differs from the screen's list and does not match
                    // the new list belongs to another screen, so the method returns without
                    // touching the service.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the new list's rows can show playing or paused
                // marks straight away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast object is reused, so a rapid series of messages replaces the visible text
     * instead of queueing one toast after another.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints every control of the music bar. An argument of -1 means "derive from the toolbar
     * theme"; when that theme attribute is missing, primaryColor keeps its previous value.
     * inactiveColor starts as primaryColor and is replaced by the theme's inactive color derived
     * from it. Shuffle and repeat are painted inactive here, which is why updateModeIndicators has
     * to run afterwards to restore an active tint.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, themeRes));
        }
        else
            primaryColor = color;
        inactiveColor = primaryColor;
        int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeRes), primaryColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * Final step of the set-as-sound chain. It needs external storage in the "mounted" state, a
     * valid index and a non-live item; ringtone type 1 is refused on devices without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Caches the total-time view on first use; the label is silently skipped when the layout has
     * no such view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts playback of one row. The index becomes current locally first so the list can mark it,
     * and nothing is sent unless the adapter has an item there and the service reference exists.
     * The service is started before any bind, so playback can outlive the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar reload it and write the
            // service's now-playing text into it.
            trackTitleView = null;
            // When not yet bound, the connection callback refreshes the seek bar once the service
            // arrives; otherwise it is refreshed immediately.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Same lazy lookup as setTotalTime; stopBlinking also depends on this view having been found.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getAnalyticsEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts RingtoneManager type values (1 ringtone, 2 notification, 4 alarm) rather than the
     * menu types 1 to 3; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The text is remembered in statusText even when the view is missing, so it can be saved and
     * restored across rotation.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from resources through the manager service. Only an empty shell
     * carrying id, load mode, persisted modes and owner class is built here and handed over
     * through setCurrentPlaylist; the four resource array ids travel as extras together with the
     * JSON file name and SAVE_AFTER_EXPANDING. The spinner started at the end is stopped by the
     * PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271644.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271644_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio271644/playlist_754665_591227_271644";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio271644_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271644_track_files);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271644_track_titles);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271644_track_descriptions);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271644_track_types);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271644_playlist.json");
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position saved by saveListState under listIndex (0 when nothing was saved).
     */
    private void updatePlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio271644));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !isServicePlaylist):
                // autoplay starts track 0 when the service is idle or paused on another list, but
                // not when it is paused on this one.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when none is stored. valueOf never yields
     * null, so the playlist, service and OFF fallbacks below run only if getSharedPreferences
     * returns null; an unknown stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Mirror of getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * player state and current track of the local list. It runs from onPause and before a manual
     * refresh, so updatePlaylistView can scroll back to the same row.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used across this screen: the seek bar, buttons, blink timer and service broadcasts
     * are acted on only when the service's playlist matches this screen's list.
     */
    private boolean isServicePlaylistCurrent()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the check passes outright.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Needs currentTimeView to have been looked up already; the label is left visible whatever
     * state the last blink tick produced.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony manager is treated as
     * having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu exists it only records
     * the request in startProgressWhenReady.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also cancels any deferred request, so a spinner asked for before the menu existed is not
     * shown later.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the label to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls the cached reference.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this screen's list; for any other
            // list it is disabled and left untouched.
            if (audioService != null && isServicePlaylistCurrent())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the track duration, so positions and durations share
                    // one unit, which TimeFormat.format turns into labels.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setStatusText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the once-per-second progressUpdater chain while the service reports
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is installed on each refresh. User drags seek the player only
                // while this screen's list is current, but the label follows the drag whenever the
                // service is present.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaylistCurrent())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent goes
     * out, since the intent carries only the file name; the PLAYLIST_SAVED reply is ignored by
     * PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271644.PlaylistManager.action.SAVE", null, this,
                Audio271644_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271644_playlist.json");
        Audio271644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Reads both modes from preferences, so the icons show persisted state rather than the
     * playlist's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The cache entries (groups 11-19) for a cacheable, non-live track.
            if (item != null && item.isCacheable() && !item.type.isLive())
            {
                // current is true when the service plays this list and the row is its current
                // track; the last argument adds the condition that playback is paused.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                addCacheEntries(menu, position, item.uri, audioCacheService, current, current && audioService.isPaused());
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio271644_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If permission is now held and an action is pending, the
     * chain continues with the storage permission; otherwise the pending action is dropped. Other
     * codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingItemId != -1)
                    requestStoragePermission(pendingPermissionType, pendingItemId);
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music-bar buttons. Play hands the local playlist to the service and starts the
     * current index (0 without a playlist). Prev and next go through the service only when it
     * plays this list; otherwise they merely move the local cursor and redraw rows without
     * starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isServicePlaylistCurrent())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isServicePlaylistCurrent())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode
                // rather than the playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
     * Dispatches long-press entries by group id, with the item id as the row position (-1 goes
     * straight to the superclass). Groups 1 to 3 run the permission chain: write settings first
     * when needed, then storage, then setAsSound. Group 4 shares the row's text, and group 6 opens
     * progress dialog 3, whose onPrepareDialog starts the metadata fetch. Groups 11 to 19 drive
     * the cache service directly when it is bound, or through intents otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Within each of groups 1 to 3, the inner break skips the write-settings
                        // request once canWriteSettings passes.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                // buildNowPlayingText wraps even an empty title in the
                                // listening_to format, so the app-name fallback applies only when
                                // that format gives an empty string.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download with autoplay: the intent path sets AUTOPLAY true and the direct call
                // passes true as its last argument.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same download without autoplay; the break after the direct call skips the intent
                // fallback.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop (group 17) act only on the row that is the service's current
                // track of this list.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restart from the beginning: the current track is also sought to 0 in the player,
                // while any other track only has its cached progress reset, which requires the
                // cache service. Rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                            changed = false;
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Removes the cached copy, through the bound service or a DELETE intent when not
                // bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its guards skipped all work; unknown
            // groups return the superclass result from inside the switch.
            handled = true;
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Builds the screen, restores Bundle state and picks the playlist source. The controls stub
     * must be inflated before any button lookup, since the buttons live in that layout.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio271644_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady later finds it as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The RecyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
            defaultColor = AppUtils.getAppNameResId(this);
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as restoring track info even if the dialog was not
            // yet showing.
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = bundle.getInt("PendingPermissionType", -1);
            pendingItemId = bundle.getInt("PendingItemId", -1);
        }
        else
            restoringTrackInfo = false;
        autoPlayPending = false;
        // When a load or expand is already running, for example across a rotation, no second one
        // starts; its result reaches PlaylistManagerReceiver after onStart registers it.
        if (!Audio271644_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271644_track_types,
                    R.array.Audio271644_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Loads the saved list with a 24-hour age limit (86400000 ms), but passes 0 when
                // the track-info dialog is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the persisted modes applied before build.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio271644/playlist_754665_591227_271644";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio271644_track_files,
                        R.array.Audio271644_track_titles,
                        R.array.Audio271644_track_descriptions,
                        R.array.Audio271644_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // Without a Bundle the flags are recomputed from the resources; with one they already
            // came from the saved state above.
            if (bundle == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271644_track_types,
                        R.array.Audio271644_track_files);
            if (Audio271644_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // Theme-derived colors apply until onToolbarSwatchReady supplies a text color.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows the track-info layout, and both of its close paths clear showingTrackInfo.
     * Dialog 3 is the indeterminate progress dialog shown during a fetch; cancelling it cancels
     * the task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * The share item is pinned to the bar with 2 (SHOW_AS_ACTION_ALWAYS) or removed. The refresh
     * item is kept only when needRefresh is set, and any spinner deferred by startRefreshProgress
     * is replayed once the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels an in-flight metadata task and stops the blink timer so neither keeps touching this
     * activity after destruction.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll row before expanding, so the
     * rebuilt list returns to it. The repeat options need a loaded playlist and report unhandled
     * otherwise; the shuffle options apply the mode but return false, which also lets the
     * superclass see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a remote current item; otherwise the local current
                // item; otherwise the app-name fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrentItem());
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll row here means every departure from the screen records it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides any section whose text is empty. Dialog 3 starts the
     * info fetch for pendingTrackItem: live streams use MetadataTask, assets are read through
     * a file descriptor, and other items use RemoteMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Fields are written only while the dialog is flagged as showing and its view exists,
            // which onCreateDialog guarantees for id 2.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring trackInfoScrollY
                        // (0 for a fresh dialog, the saved value after rotation); it applies only
                        // when a description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // A stream whose last fetch failed goes straight to showTrackInfo with the
                    // empty info object, which shows the item's title and description.
                    if (isNewInfoUrl(item.uri))
                    {
                        pendingTrackItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // An empty tag title falls back to the playlist title; album, artist
                            // and year come from the tags, so empty ones hide their sections.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(item, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes; unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type from requestStoragePermission, mapped to RingtoneManager
     * types 1, 2 and 4; grantResults[0] == 0 is PERMISSION_GRANTED. Pending state is cleared
     * afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingItemId, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingItemId, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingItemId, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable lists, returning to the screen re-syncs with the manager: EXPANDED status
     * triggers a fresh expand, SAVED reloads with the 24-hour age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdBanner.refresh();
            PlaylistStatus status = Audio271644_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate, including the "LastBad7Html" spelling; the
     * dialog's scroll position is captured only while it is on screen.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingPermissionType", pendingPermissionType);
        bundle.putInt("PendingItemId", pendingItemId);
    }

    /**
     * Binds both services and registers the four receivers, each guarded so a repeated onStart
     * does not bind or register twice. The player bind uses the START action with PLAYER_TYPE 0.
     * The final updateSeekBar may run before the service connects, in which case the connection
     * callback refreshes it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.melvivan.musikpilihan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvivan.musikpilihan.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync pass, unbinds both services and unregisters every
     * receiver. The cached title view and seek bar are dropped so the next start looks them up
     * again and refreshes the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio271644_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no background color was extracted, leaving the bar's background as it is; the text
     * color is applied either way, and applyControlColors reads -1 there as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist after
     * re-applying the persisted modes, then sync it to the service. LOADED also saves the list
     * back and refreshes the seek bar and blink state, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expandPlaylist, and an ERROR carrying ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean useServicePlaylist = true;
            String action = intent.getAction();
            if ("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is given the list directly only if it exists and holds no playlist
                // or a matching one; a service busy with another list is left to
                // syncServicePlaylist's own checks.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    useServicePlaylist = false;
                // The modes are read before the playlist field is replaced, because getRepeatMode
                // and getPlaylistMode may fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loaded = Audio271644_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (useServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    useServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expanded = Audio271644_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (useServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if (!"com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melvivan.musikpilihan.Audio271644.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Download and play: a track of this list that the cache service announces with
            // AUTOPLAY plays as the long-press Play entry plays it.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0)
                playTrack(index);
        }
    }

    /**
     * Applies player broadcasts to the views, but only while the service plays this screen's list;
     * events for another list are dropped. Each state change ends by redrawing the rows so playing
     * and paused marks follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServicePlaylistCurrent())
            {
                if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
                    // A broadcast whose STATE extra is missing or not a State name is ignored.
                    AudioService.PlaybackState playbackState;
                    try
                    {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    }
                    catch (RuntimeException e)
                    {
                        return;
                    }
                    switch (playbackState)
                    {
                        // Preparing already shows the pause button and resets the position to 0:00
                        // before audio begins.
                        case Preparing:
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // Stopped blanks the status line unless it already reads the no_track
                        // text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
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
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    else
                        nowPlaying = getString(R.string.no_track);
                    setStatusText(nowPlaying);
                }
                else if (!"com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melvivan.musikpilihan.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setStatusText(errorMessage);
                }
            }
        }
    }

    // checks the cache state of every playlist track against the player and storage state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs on a worker thread and snapshots the playlist and service fields at start, so later
         * field changes do not affect this pass. With the player bound, each track has a stale
         * downloaded flag cleared, queued downloads resumed when storage is writable, PLAYING or
         * STREAMING marks removed from non-current tracks, and the current track's mark set from
         * the player. Without the player, only the downloaded flags are checked. The Boolean
         * result says whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            final Playlist playlist = Audio271644.this.playlist;
            final AudioService audioService = Audio271644.this.audioService;
            boolean changed;
            if (playlist != null && audioCacheService != null)
            {
                boolean storageReadable = ExternalStorage.isReadable();
                boolean storageWritable = ExternalStorage.isWritable();
                if (audioService != null)
                {
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    // On another list the current item is the empty item, and isCurrent only
                    // counts together with isServicePlaylist below, so no row of this list is
                    // treated as current.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Checking isCancelled on every iteration lets the cancel from onStop end the
                    // pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A file counts as gone when storage is unreadable or the local
                                // file is missing; the entry is then marked not downloaded.
                                if (cacheItem.downloaded && !(storageReadable && isCachedFileAvailable(url)))
                                {
                                    audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (storageWritable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive())
                                        audioCacheService.downloadFile(trackItem.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent))
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isServicePlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            if (audioCacheService.containsItem(url) && audioCacheService.getItem(url).downloaded
                                    && !(storageReadable && isCachedFileAvailable(url)))
                            {
                                audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a pass that finished uncancelled and actually changed an
            // entry.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
