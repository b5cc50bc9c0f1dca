/*
 * Runs a music player screen for one fixed playlist: the tracks appear in a RecyclerView, a
 * control bar mirrors the bound AudioService (seek bar, times, title, play/pause, shuffle and
 * repeat indicators), and a long press on a row offers ringtone, share, cache and track info
 * actions. onStart binds AudioService and AudioCacheService and registers four broadcast
 * receivers, and onStop reverses all of it, so every service call here checks its field for null.
 * A plain playlist is built at once from string-array resources. An expandable one goes through
 * Audio271531_PlaylistManager, which loads, expands and saves it and answers with broadcasts that
 * swap in the new Playlist and sync it into the service. Shuffle and repeat modes live in a shared
 * preferences file and are reapplied to each new playlist; scroll position and player state go to
 * this activity's own preferences.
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
 * The activity is its own click, row-click and row-context-menu listener, so control bar buttons,
 * playlist rows and long presses all come back into onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio271531 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener{

    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills or drives it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Group ids of the track context menu; the item id is the track position.
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Track info is the first entry added, so it heads the menu; all entries use order 0 and keep
     * the order in which they are added.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REVERT_TO_START = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

    private static boolean initialized = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch that was not -1; the control bar background is painted with
     * it.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null before the menu exists or when the list is not
     * expandable; showRefreshAction expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction request made before refreshMenuItem existed, so
     * onCreateOptionsMenu can replay it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Null until the first onServiceConnected and reset to null only in onDestroy, so it can still
     * point at the service after an unbind or disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connect and cleared on disconnect or in onStop, and checked by onStart and
     * playTrackAt before they bind again.
     */
    private boolean audioServiceBound = false;

    /**
     * Set on connect and cleared on disconnect; while it is null the cache menu actions send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * The list this screen shows. It can be a separate object from the service's playlist;
     * Playlist.matches decides whether the two count as the same list, and most controls act only
     * when they do.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not fetched yet; onCreate fills it once, so it is not fetched again on later calls.
     */
    int swatchFallbackColor = -1;


    /**
     * Returning from the stopped state, an expandable list refreshes the ad banner and redoes the
     * manager step its saved status calls for: EXPANDED expands from resources again, SAVED
     * reloads the file with 86400000 ms (24 hours) as the MAX_AGE_MILLISECS extra. Any other
     * status, or a list that is not expandable, leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus playlistStatus = Audio271531_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it. It is
     * saved across recreation, and onCreate then starts the playlist load with max age 0 instead
     * of one day.
     */
    private boolean showingTrackInfo;
    /**
     * onCreate clears it for every new instance; while it is true, the next service connection or
     * playlist refresh starts track 0 and then clears it.
     */
    private boolean reloadPending;
    /**
     * Scroll offset of the info dialog's scroll view, saved while the dialog shows and reapplied
     * after its description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are set by showTrackInfo, copied into the dialog by onPrepareDialog
     * and saved by onSaveInstanceState; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This field and pendingItemIndex hold a ringtone request (type 1, 2 or 3 and row position)
     * across permission prompts and the system settings screen, and across recreation; -1 in
     * either means no request.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The metadata fetch now running; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null by showTrackInfo.
     */
    TrackInfoTask metadataLoader;
    /**
     * The item whose info is being fetched. It is saved across recreation so a fetch in progress
     * is still counted as pending on restore.
     */
    AudioItem pendingTrackInfo;
    /**
     * The uri of the last live item whose metadata came back null; hasNewHtml then skips fetching
     * for that same uri. It is saved under its own key across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track-type and track-file arrays make a list that the playlist manager must
     * expand; restored from saved state or computed in onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xDF until applyThemeColors derives them from the toolbar
     * swatch or the theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set when bindService is called and cleared only in onStop; onStart checks it so a bind still
     * in flight is not repeated, and onStop uses it to unbind a connection that has not connected
     * yet.
     */
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These switches gate both the adding of the matching long-press entries and the handling of a
     * chosen entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareOptionVisible = true;
    /**
     * Keeps the refresh item in the options menu; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * A swatch of -1 means no swatch, and the control bar keeps its background; the contrast color
     * goes to applyThemeColors, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // The cast assumes the music_controls view is a LinearLayout, and a missing view is
        // skipped.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            int backgroundColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(contrastColor);
    }

    /**
     * Toggled on each run of the blink runnable; when true, that run makes the time visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as showTrackInfo's dialog code, run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * A swatchTextColor of -1 takes the primary text color from the theme named by the
     * toolbar_theme attribute; if that attribute resolves to 0, the previous activeColor stays.
     * The inactive color is then derived from the active one under the same theme. Play, pause,
     * prev and next icons and the title and time labels take the active color. Shuffle and repeat
     * start with the inactive color, and updateShuffleIndicator and updateRepeatIndicator later
     * recolor them by mode.
     */
    private void applyThemeColors(int swatchTextColor) {
        int textColor;
        if (swatchTextColor == -1) {
            textColor = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, textColor));
            }
        } else {
            activeColor = swatchTextColor;
        }

        // Without a toolbar theme the inactive color is the active one, so off and on indicators
        // look the same.
        inactiveColor = activeColor;
        textColor = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (textColor != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, textColor), activeColor);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButtonIcon = (ImageView) findViewById(R.id.prev);
        if (prevButtonIcon != null) {
            prevButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonIcon = (ImageView) findViewById(R.id.next);
        if (nextButtonIcon != null) {
            nextButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorIcon != null) {
            shuffleIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorIcon != null) {
            repeatIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * While playback is paused, each run of this runnable hides or shows the current time on
     * alternate runs. Callers that stop the timer also force the view VISIBLE, because stopping
     * may leave it hidden.
     */
    private final BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    private int lastRotation = -1;

    /**
     * Second step of a ringtone request, taken once writing system settings is allowed. The
     * request type (1 ringtone, 2 notification, 3 alarm) is also the permission request code, so
     * onRequestPermissionsResult can map it back, and the row waits in pendingItemIndex for that
     * callback. With the storage permission already granted, the sound is set at once and the
     * pending pair is cleared. When a rationale is due, a dialog comes first: OK asks for the
     * permission, and Cancel or back clears the pending pair.
     */
    private void requestStoragePermissionForRingtone(final int type, final int position) {
        pendingRequestType = type;
        pendingItemIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the type stored in
                                        // pendingRequestType above.
                                        ActivityCompat.requestPermissions(Audio271531.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {

                // The pending pair stays set here and is cleared by onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request types 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (type) {
                // A type outside 1 to 3 does nothing but clear the pending pair.
                case 1:
                    setRingtoneFromItem(position, 1);
                    break;

                case 2:
                    setRingtoneFromItem(position, 2);
                    break;

                case 3:
                    setRingtoneFromItem(position, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, with maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and NOT_LOADED makes it expand the list from resources
     * instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final String path = "Audio271531_playlist.json";
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271531.PlaylistManager.action.LOAD", null, this,
                Audio271531_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * On connect the screen adopts the service. If the service has no playlist or an empty one,
     * this screen's list is installed without autoplay. If the service already holds a matching
     * list, that instance replaces this screen's list and the adapter's, so the rows show the
     * service's live position and state. A non-matching service list is left alone, so playback of
     * another list goes on. The indicators are then refreshed from the stored modes.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Runs before the playlists are reconciled below, so it judges with the list this
            // screen held until now.
            updateSeekBar();

            // A track of this list that is paused when the screen comes back starts blinking at
            // once, as the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                if (oldPlaylist == null || oldPlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(oldPlaylist)) {
                    // After the swap both sides use one Playlist object, so a current index or
                    // mode set on either side is seen by the other.
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);


                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // Runs only while the service has a playlist to start from; with no local playlist
                // the flag stays set for refreshPlaylistView.
                if (reloadPending) {

                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag is cleared; audioService still points at the service until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Starts playback of row pos. It marks the row current in the local list, hands the whole list
     * to the service and sends the play action with TRACK_INDEX, so the service itself picks the
     * track. Nothing happens when the adapter has no item at pos or the service has never
     * connected. If the connection was lost, the service is bound again through playerConnection.
     */
    private void playTrackAt(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // The adapter is cast to PlaylistAdapter, and recyclerView must already exist here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);


            // The action and class both come from the service, so the intent reaches the running
            // service itself.
            Intent newTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            newTrackIntent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", pos);
            startService(newTrackIntent);

            // Clearing the cached view makes the next updateSeekBar look the title view up again
            // and set the new now-playing text on it.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(newTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Publishes the list through the manager's static current-playlist slot, then asks the manager
     * service to write it to the same JSON file that startPlaylistLoad reads.
     * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED broadcast that follows.
     */
    private void savePlaylist() {
        final String path = "Audio271531_playlist.json";
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271531.PlaylistManager.action.SAVE", null, this,
                Audio271531_PlaylistManager.class);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", path);
        Audio271531_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, as
     * with an empty list. With a playlist it also stores the player state name and current index.
     * refreshPlaylistView scrolls back to listIndex; the other two keys are only written in this
     * class. commit writes synchronously on the calling thread.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) return;
        int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (lastIndex == RecyclerView.NO_POSITION) {
            lastIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", lastIndex);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * After each call at most one of play and pause is visible. Pause shows only when playing is
     * true and the service holds this list, so a service busy with another playlist still shows
     * Play here. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service is known and its playlist matches this one, whether it is playing,
     * paused or stopped. The control updates and AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return
                audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reads PLAYLIST_MODE from the shared "com.melvivan.musikpilihan.AudioActivity" preferences,
     * defaulting to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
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

    /**
     * Same lookup as getShuffleMode, using the REPEAT_MODE key with OFF as default; a stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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

    /**
     * Creates the adapter on the first call, passing this activity as context and as both
     * listeners, or gives the current playlist to the existing adapter. It then scrolls to the
     * listIndex saved by savePlaylistPosition, or to 0 when none is stored. A pending reload
     * starts track 0 only when the service is stopped, or paused on another list; a paused
     * matching list keeps its place. The whole method does nothing while recyclerView is null.
     */
    private void refreshPlaylistView() {
        if ((recyclerView != null)) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio271531));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            // The reload flag is cleared here only when the playlist and service are both known;
            // otherwise it waits for the next call or the service connection.
            if (reloadPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                reloadPending = false;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color. The second setColorFilter
     * call for ALL_TRACKS replaces the first, so the active color wins.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the plain shuffle icon in the inactive color. SHUFFLE
     * keeps the icon already set and only switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up on every call, since onStop clears it. The bar is enabled only while
     * the service holds this list; then its max is the track duration and its progress the
     * position, and a -1 position shows as 0 and 0:00. While playing, it posts progressUpdater one
     * second later, which starts the per-second refresh. It also attaches a listener through which
     * the user's drags seek the service. In any other case the bar is disabled and its progress
     * left as it was.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Duration and position share one unit, the service's own, so progress and max
                    // stay comparable; TimeFormat turns both into the labels.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String currentTime = TimeFormat.format(currentPos);
                        setCurrentTimeText(currentTime);
                    } else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormat.format(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself only while the service plays, so the
                        // refresh stops by itself after a pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek. The setProgress calls from progressUpdater
                        // and the receivers report fromUser false, so they never loop back into
                        // seekTo.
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
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // The service's isPlaying drives the buttons, and updatePlayPauseButtons checks
                // again that the list is this one.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text in statusText first, even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * On connect it picks this screen's cache file and starts a MetadataRefreshTask, which checks
     * cache entries against the files on disk and the service's current track; onStop cancels that
     * task. On disconnect the reference is dropped, so the menu actions fall back to sending
     * intents to AudioCacheService.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache is chosen before the task starts, so the task's containsItem and getItem
            // calls read this screen's cache.
            audioCacheService.selectCache("Audio271531_cache.dat");

            metadataTask = new MetadataRefreshTask();
            metadataTask.activity = Audio271531.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Last step of a ringtone, notification or alarm request, with ringtone type 1, 2 or 4. It
     * needs mounted external storage, a playlist and a valid position, and live streams are
     * refused with a toast naming the sound type. Type 1 also needs a phone radio, while types 2
     * and 4 go ahead on any device. SetRingtoneService gets the item, the playlist folder and the
     * type, and does the work.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String unableToSet = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
                    } else if (hasCellularTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unableToSet = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid. Request type 3 has to be mapped to 4 before it reaches this
     * method, or it throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Expands the refresh item's action view while the manager expands the list. Before
     * onCreateOptionsMenu has found that item, the request is kept in startProgressWhenReady and
     * replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a stored request, so a menu built later starts collapsed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Gives true when there is no TelephonyManager, so only a device that reports PHONE_TYPE_NONE
     * counts as having no phone radio.
     */
    private boolean hasCellularTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs through the seek bar's message queue on the UI thread. It copies the service position
     * into the bar and the current time label, then reposts itself one second later only while the
     * service plays. It is started only from updateSeekBar, which has already checked that the
     * service holds this list.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String currentTime = TimeFormat.format(currentPos);
                        setCurrentTimeText(currentTime);
                    } else {

                        // A -1 position goes to setProgress as it is, and ProgressBar clamps
                        // values below its minimum, so the bar rests at 0.
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, to the local playlist and to the stored REPEAT_MODE value,
     * so it lasts across new playlists, which read it back through getRepeatMode. A null or empty
     * message shows no toast; menu choices pass null and the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Before Android 6.0 (API 23, M) the app needs no runtime grant to write system settings, so
     * the answer is true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * First step of a ringtone request when the app may not yet write system settings. OK opens
     * the system screen for this package with request code 50. onActivityResult then checks again
     * and, if allowed, goes on to the storage permission step with the saved type and position.
     * Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingItemIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page of this app rather than
                                // a general list.
                                intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list, and stores it under
     * PLAYLIST_MODE. Switching to SHUFFLE reshuffles the local list. The service's list is
     * reshuffled only when there is no local list or hasSameTracks reports false. Switching to
     * SEQUENTIAL only sets the mode field on each list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }

        if (currentPlaylist != null) {

            currentPlaylist.shuffleMode = shuffleMode;
            // When the two lists hold the same tracks, only the local list was shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !currentPlaylist.hasSameTracks(playlist) : true)) {

                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The metadata listeners and the asset error path call it. It clears the loader references at
     * once, then on the UI thread removes the progress dialog, fills the trackInfo fields and
     * shows the info dialog, whose contents onPrepareDialog copies from those fields.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        metadataLoader = null;
        pendingTrackInfo = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the ShoutcastInfo.empty() instance counts as no metadata and
                    // shows only the item's title.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        // Two separators put a blank line between the item title and the stream's
                        // song title, as in "Station", empty line, "Song".
                        String line = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + line +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + line +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Only a live item with a null result is remembered, so the next info request
                    // for that uri shows empty info at once instead of fetching again.
                    if (metadata == null && item.type.isLive()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the list from the resources. A new empty Playlist with this screen's id and stored
     * modes goes into the manager's static slot, and the manager service is asked to fill it from
     * the four parallel arrays of files, titles, descriptions and types. Because
     * SAVE_AFTER_EXPANDING is true, the result is also written to the JSON file. The refresh
     * action shows its progress until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvivan.musikpilihan.Audio271531.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271531_PlaylistManager.class);
        // Built with the same id, load mode and stored modes as the resource-built list in
        // onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio271531/playlist_754665_591227_271531";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();

        Audio271531_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271531_track_files);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271531_track_titles);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271531_track_descriptions);
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271531_track_types);

        final String path = "Audio271531_playlist.json";
        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", path);

        intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Called last, after the request has been sent.
        showRefreshAction();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track if it is in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens, and the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // At both call sites the playlist field already holds newPlaylist. When the
                // service's list is another object that matches the new one, the new list takes
                // over the service's position. That is the service's stored index while it still
                // points at the service's current item; otherwise the new list's index of that
                // item, then of its uri. Example: the service index is -1 and the current item's
                // uri sits at row 5 of the new list, so row 5 becomes current. A non-matching
                // service list returns early, and the service is not touched.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // An index that is not valid for the new list, such as -1, leaves its current
                    // index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so the rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply gets the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both take the list from the
     * manager's static slot, reapply the stored modes, sync it into the service and redraw. LOADED
     * also saves the list again and refreshes the seek bar and blink, while EXPANDED hides the
     * refresh progress. NOT_LOADED falls back to expanding from resources. Of the others, only
     * ERROR with status ERROR_EXPANDING has an effect, which is to hide the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist field changes. The service counts as current when it
                // has no list or matches the old local one, and it then gets the new list further
                // down even if syncServicePlaylist returned early.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null list from the manager leaves everything as it was.
                Playlist newPlaylist = Audio271531_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());


                    // Writes the loaded list back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio271531_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; a
                // missing extra is ignored.
                String status = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered for the cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts. It ignores the action
     * and reads only the FROM_URI and AUTOPLAY extras.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Download and play: a track of this list that the cache service announces with
            // AUTOPLAY plays as the long-press Play entry plays it.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0) {
                playTrackAt(index);
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service is known and holds this list.
     * STATE_CHANGED sets buttons, blink, seek bar and title by state, then redraws all rows.
     * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, with no_track
     * for an empty text, and ERROR shows its message as the title. TRACK_CHANGED is registered,
     * but no branch acts on it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
                    // The STATE extra must name a PlaybackState constant; a broadcast with a
                    // missing or unknown name is ignored.
                    AudioService.PlaybackState newState;
                    try {
                        newState = AudioService.PlaybackState.valueOf(state);
                    } catch (RuntimeException e) {
                        return;
                    }

                    switch (newState) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Stopped resets bar and time, shows Play, stops the blink with the time
                        // visible, and blanks the title unless it already reads no_track or was
                        // never set.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                String title = "";
                                setTrackTitle(title);
                            }
                            break;

                        // A pause keeps the bar and time at the last position and makes the time
                        // blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // Preparing counts as playing for the buttons, takes the new now-playing
                        // title and starts the time from zero.
                        case Preparing:
                            if (audioService != null) {
                                final String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows, which read state from the shared
                    // playlist; recyclerView must exist here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String currentTime = TimeFormat.format(pos);
                        setCurrentTimeText(currentTime);
                    }
                } else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // Once the service has stopped, a late now-playing text is replaced by an
                        // empty title, unless the title already reads no_track.
                        if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }

                    setTrackTitle(trackTitle);
                } else if (!"com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melvivan.musikpilihan.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast without a message changes nothing.
                    String error = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Runs once per cache connection, on a background thread, to align the cache entries of every
     * track in this list. A downloaded flag is cleared when its file is gone or storage cannot be
     * read, and queued entries are handed to the download again when storage is writable. Entries
     * still marked PLAYING or STREAMING that are not the service's current track of this list are
     * set to STOPPED. The current track gets STREAMING, PLAYING or PAUSED from the service. If
     * anything changed, onPostExecute redraws the rows on the UI thread.
     */
    final class MetadataRefreshTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * service fields through it.
         */
        Audio271531 activity;

        @Override
        protected Boolean doInBackground(final Object... params) {
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean updated = false;
            // With no playlist or cache service the task reports no change.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheIt = ExternalStorage.isReadable();
                boolean keepIt = ExternalStorage.isWritable();

                if (audioService != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the lists differ, every use of currentTrack2 below is paired with
                    // currentPlaylist being false, so the empty item only keeps the comparison
                    // away from null.
                    AudioItem currentTrack = currentPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = playlist.size();
                    // The cancel(true) from onStop ends the loop at the next track.
                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            String url = track.uri;
                            boolean currentTrack2 = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag survives only while storage is readable, the
                                    // URL is non-empty and the cache file exists on disk;
                                    // otherwise it is cleared.
                                    boolean keepCachedFile = cacheIt &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(url)).exists();
                                    if (!keepCachedFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }

                                // The state is the one read before setDownloaded above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is handed back to downloadFile with autoplay off,
                                // but only for a cacheable, non-live track and only when storage
                                // is writable.
                                if (keepIt && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {

                                        activity.audioCacheService.downloadFile(track.uri, false, false);
                                    }
                                } else {
                                    // This branch also takes QUEUED entries when storage is not
                                    // writable, and leaves them alone.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!currentPlaylist || !currentTrack2) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // This runs without the containsItem check, so the current track's
                            // status is set even when it had no cache entry before; a stopped
                            // service leaves the entry unchanged.
                            if (currentPlaylist && currentTrack2) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only stale downloaded flags are cleared; play states
                    // stay as they are.
                    int trackCount = playlist.size();
                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keepCachedFile = cacheIt &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(url)).exists();
                                    if (!keepCachedFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(final Boolean updated) {
            // The rows are redrawn only when the task was not cancelled, at least one entry
            // changed and the list still exists.
            if (!isCancelled() && updated && activity.recyclerView != null  ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271531_activity_title);
    }

    /**
     * Builds the screen in order: the control bar from its stub, the button listeners, the list,
     * the restored state, then the playlist. If the manager is idle, an expandable list is loaded
     * from its saved file, with max age one day or 0 while track info is being restored, and a
     * plain list is built from the resource arrays and shown at once. If the manager is busy, the
     * list arrives later by broadcast, and only the refresh flags and progress are set here. Theme
     * colors come last, once the controls exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271531_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated layout keeps the id from its own root instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout has to provide this
        // id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes to the rows' content do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);



        // Fetched once and later passed to AppUtils.getAppName for the share text fallback.
        if (swatchFallbackColor == -1) {
            swatchFallbackColor = AppUtils.getAppNameResId(this);
        }

        // True when an info dialog was showing or a fetch was still pending, so the playlist is
        // loaded with max age 0 rather than one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title goes on screen at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        } else {
            trackInfoPending = false;
        }

        // Cleared for every new instance, whether or not there is saved state.
        reloadPending = false;

        // A load or expand already in flight is not started again; its broadcast will deliver the
        // list to this instance.
        if (!Audio271531_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271531_track_types,
                    R.array.Audio271531_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long ageLimit = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    ageLimit = 86400000L;
                }
                startPlaylistLoad(ageLimit);
            } else {
                // Built synchronously here, so no manager broadcast follows for a plain list.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio271531/playlist_754665_591227_271531";
                Playlist.PlaylistExpander tracks = expander
                        .fromResources(this,
                                R.array.Audio271531_track_files,
                                R.array.Audio271531_track_titles,
                                R.array.Audio271531_track_descriptions,
                                R.array.Audio271531_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                this.playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state these flags were already restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271531_track_types,
                        R.array.Audio271531_track_files);
            }
            if (Audio271531_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the four receivers, each only when not already done;
     * onStop undoes each step, so the two methods must stay in step. Both binds happen together,
     * and only when the player is neither bound nor binding. The player intent carries the start
     * action with PLAYER_TYPE 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindToServiceIntent = new Intent("com.melvivan.musikpilihan.audio.action.START", null, this,
                    AudioService.class);
            bindToServiceIntent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
            bindService(bindToServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache bind is gated by the player flags, so it is not repeated while a player
            // bind is in flight.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvivan.musikpilihan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvivan.musikpilihan.Audio271531.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // With no service known yet this disables the bar; playerConnection refreshes it on
        // connect.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache task, unbinds both services and unregisters all receivers. It drops the cached title
     * view and seek bar, so they are looked up again on the next start, and collapses the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio271531_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding here pairs with the bind in onStart, including one whose connection is still
        // pending. Both flags are reset.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(playerConnection);

            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        // With trackTitleView null, the next updateSeekBar sets the now-playing title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * When visible, share always sits in the toolbar with its share icon; otherwise it is removed.
     * The refresh item stays only for expandable lists and is remembered for showRefreshAction,
     * and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem;
        if (shareOptionVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // For a list that is not expandable the item is removed and the reference cleared, so
        // showRefreshAction only stores its request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries for the stored shuffle and repeat modes are
     * checked, so changes made with the indicator buttons appear here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is
     * checked again instead, and when still refused the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues the same request with the storage step, which keeps the type as the
                // request code.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionForRingtone(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text comes from the now-playing text plus a shareable URI, then the local
            // current track, then the app name as the last choice.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    // Reached only when the service has no track; the text then comes from the
                    // local list's current row.
                    AudioItem track = playlist.getCurrentItem();
                    listeningTo = buildListeningText(track);
                }

                // Falls back to the app name, fetched through the resource id stored in
                // swatchFallbackColor.
                if (listeningTo.length() == 0) {
                    String siteUrl = AppUtils.getAppName(this, swatchFallbackColor);
                    listeningTo = getString(R.string.listening_to, siteUrl);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so the super call also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries do nothing without a playlist and then go to the super call.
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

            // Stop is sent whether or not the service holds this list.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the scroll position, then expands from resources again; SAVE_AFTER_EXPANDING
            // makes the result overwrite the saved file.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves everything onCreate reads back. The info dialog's scroll offset is read from its
     * scroll view and stored only while the dialog shows; otherwise the key is not written, and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", pendingRequestType);
        outState.putInt("PendingItemIndex", pendingItemIndex);
    }

    /**
     * The scroll position and player state are stored every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * The Toast is made once with empty text and reused, so each call replaces the text of the one
     * already on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The running MetadataRefreshTask, or null when none runs; cacheConnection sets it and onStop
     * cancels it.
     */
    private MetadataRefreshTask metadataTask;

    /**
     * Request codes 1, 2 and 3 are the ringtone request types used as codes by
     * requestStoragePermissionForRingtone, mapped to sound types 1, 2 and 4 in the same way. An
     * empty or denied result does nothing. The pending pair is cleared after every code, including
     * those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the uri for a remote
     * track, and wraps the text in the listening_to string. Example: title "Song", no album,
     * artist "Band", year "1999", remote gives "Song (Band, 1999) <uri>". A track without a title
     * gives just its uri, and the wrapping happens even around empty text.
     */
    private String buildListeningText(final AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }

                // The uri is added only when isRemote is true, so a track from app assets or local
                // storage never shares its path.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + track.uri;
                }
            } else {
                // A track with no title and no uri leaves the text empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Play hands the local list to the service and starts its current index, or 0 with no list.
     * Pause and stop send the service's actions. Prev and next go through the service only when it
     * holds this list; otherwise they move the local current index and redraw, without starting
     * playback. The shuffle indicator toggles SEQUENTIAL and SHUFFLE, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the list's own current index, which prev, next and row
                    // taps may have moved.
                    final int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", trackNumber);
                    startIntent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With a service holding another list, prev and next only move this screen's
                // selection.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                // The next mode comes from the stored value, not from the list's field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a stored OFF becomes ONE_TRACK and shows the repeating_current_song
                // toast; ALL_TRACKS wraps back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Every entry uses the row position as item id and the action as group id, which
     * onContextItemSelected decodes. Track info appears only when the item exists, the ringtone
     * entry needs a phone radio, and the cache entries need a cacheable, non-live item. A row that
     * is not a valid index gets no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Like setRingtoneFromItem, this checks for a phone radio, so a device without one
            // never offers the ringtone entry.
            if (ringtoneMenuEnabled && hasCellularTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries of groups 11 to 19, for a cacheable track that is not live.
            if (item != null && item.isCacheable() && !item.type.isLive()) {
                // current marks the service's current track of this list; the paused flag can be
                // true only for that row.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                addCacheEntries(menu, position, item.uri, audioCacheService, current, current && audioService.isPaused());
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 skips all handling. Each known group is reported
     * handled even when its conditions fail, so super never sees it. Ringtone, notification and
     * alarm first check that the app may write system settings, then take the storage permission
     * step with request types 1, 2 and 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String listeningTo = buildListeningText(track);
                                // buildListeningText always wraps its text, so this fallback is
                                // reached only if that wrapping gives an empty string.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, swatchFallbackColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY goes to AudioCacheService. Either way, playback starts when
                // AudioCacheServiceReceiver gets the cache's broadcast for this uri with AUTOPLAY
                // set.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable()) {
                            if (!track.type.isLive()) {
                                boolean autoplay = true;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri, false, autoplay);
                                } else {
                                    Intent queueIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track.uri);
                                    queueIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", autoplay);
                                    startService(queueIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                // The same as download and play, but with autoplay off, so the finished download
                // only updates the cache.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track2 = playlist.getItem(position);
                        if (track2 != null && track2.isCacheable()) {
                            if (!track2.type.isLive()) {
                                boolean autoplay2 = false;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track2.uri, false, autoplay2);
                                } else {
                                    Intent queueIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track2.uri);
                                    queueIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", autoplay2);
                                    startService(queueIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancel has no intent fallback and needs the bound cache service.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track2 = playlist.getItem(position);
                        if (track2 != null) {
                            audioCacheService.cancelDownload(track2.uri);
                        }
                    }
                    handled = true;
                    break;

                // Delete calls the bound cache service, or sends it a DELETE intent for the uri.
                case CONTEXT_MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem track2 = playlist.getItem(position);
                        if (track2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Remembers the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch that ends in showTrackInfo.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLive();

                            pendingTrackInfo = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Play and resume both go through playTrackAt, and the service handles resuming.
                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_RESUME_TRACK:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause acts only on the service's current track of this list; any other row does
                // nothing.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        boolean inCurrentPlaylist = playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (inCurrentPlaylist) {
                            inCurrentPlaylist = true;
                        } else {
                            inCurrentPlaylist = false;
                        }

                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // Stop follows the same rule as pause.
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null) {
                        boolean inCurrentPlaylist = playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (inCurrentPlaylist) {
                            inCurrentPlaylist = true;
                        } else {
                            inCurrentPlaylist = false;
                        }

                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // For the current track the player seeks to 0 and the cached progress is reset.
                // For any other row only the cached progress is reset, which needs the bound cache
                // service. The rows are redrawn only when something changed.
                case CONTEXT_MENU_GROUP_REVERT_TO_START:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean inCurrentPlaylist;
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            inCurrentPlaylist = true;
                        } else {
                            inCurrentPlaylist = false;
                        }

                        boolean isChanged = false;
                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            isChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);

                                isChanged = true;
                            }
                        }
                        if (isChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them. The
     * info dialog keeps its view in trackInfoView for onPrepareDialog to fill, and OK or cancel
     * clears showingTrackInfo, so it is not restored. Cancelling the progress dialog stops the
     * running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent, since the AlertDialog supplies its own container.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        // With no task running, cancel leaves the dialog to the framework's own
                        // dismissal.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before each showing. For the info dialog, the artist, album, year, stream and
     * description sections each show with heading and divider only when their text is non-empty,
     * and the title falls back to track_has_no_title. For the progress dialog it starts the fetch.
     * Live streams use MetadataTask unless their uri last failed, assets use AssetMetadataTask on
     * a descriptor from the app's assets, and other items use RemoteMetadataTask. Each path ends
     * in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out; before
                        // layout the scroll view could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackInfo;
            if (item != null) {
                if (item.type.isLive()) {
                    // A null uri or the uri that last failed skips the fetch and shows empty info.
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackInfo = item;

                        MetadataTask.Listener processor =
                                new MetadataTask.Listener() {

                                    public void onShoutcastInfo(ShoutcastInfo siteMetadata) {
                                        showTrackInfo(item, siteMetadata);
                                    }
                                };
                        MetadataTask streamTask = new MetadataTask(processor);
                        metadataLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {

                    this.pendingTrackInfo = item;
                    MetadataTask.Listener processor =
                            new MetadataTask.Listener() {

                                public void onShoutcastInfo(ShoutcastInfo siteMetadata) {
                                    showTrackInfo(item, siteMetadata);
                                }
                            };

                    // Assets are opened as file descriptors, and the playlist folder, when set, is
                    // joined in front with a slash. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(processor);
                        metadataLoader = assetTask;
                        try {
                            String address = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                address = folder + "/" + address;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(address);
                            assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog shows the item's own title
                            // and description with empty metadata.
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {

                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(processor);
                        metadataLoader = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed again.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml; any other uri counts as new and
     * is fetched.
     */
    private boolean hasNewHtml(final String url) {
        boolean newHtml = url != null && !url.equals(lastBadHtml);
        return newHtml;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any metadata fetch, drops the service reference and stops the blink timer, so the
     * runnable no longer toggles this screen's time view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
