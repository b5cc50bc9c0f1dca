/*
 * Runs one playlist screen that binds to AudioService for playback and AudioCacheService for
 * offline copies, lists the tracks in a RecyclerView and mirrors playback in a seek bar, time
 * labels, play and pause buttons and the shuffle and repeat indicators. The list is built straight
 * from resource arrays or, when expandable, is loaded or expanded by Audio271466_PlaylistManager,
 * which answers by broadcast. Commands go out as intents started on the services, and results
 * return as broadcasts to the inner receivers. The playback receiver acts only while
 * isPlaylistActive holds. Services are bound and receivers registered in onStart and released in
 * onStop, and the shuffle and repeat modes persist in shared preferences.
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
 * Serves as click listener for the control buttons and as item click and context menu listener for
 * its PlaylistAdapter, so row taps come back through onItemClick and long presses through
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio271466 extends AndromoActivity
    implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
  {
  private static boolean loggingEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * for the "material" style.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background colour of the music controls, stored when onToolbarSwatchReady receives a colour
   * other than -1.
   */
  private int toolbarSwatchColor;
  /**
   * Last text given to setTrackTitle. It is saved in the instance state, restored in onCreate, and
   * compared with the no_track string before the title is blanked on a stop.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection's onServiceConnected and either its disconnect or the unbind
   * in onStop; onStop unbinds only while it is set.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Started each time the cache service connects and cancelled in onStop, so a finished or
   * cancelled task never touches a stopped screen's adapter.
   */
  private CacheStatusTask cacheStatusTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
   * dialog's scroll view, and onPrepareDialog restores it.
   */
  int trackInfoScrollY;
  /**
   * Texts of the track info dialog (id 2), filled by setTrackInfo and kept across recreation
   * through the saved instance state; onPrepareDialog hides any section whose text is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info dialog 3 is fetching. While it is non-null a fetch is pending:
   * onSaveInstanceState stores it, and onCreate then loads the playlist with a maximum age of 0.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Running metadata fetch. Cancelling the progress dialog or destroying the activity cancels it,
   * and showTrackInfo clears it when the result arrives.
   */
  TrackInfoTask metadataTask;
  /**
   * Uri of the last live stream whose metadata fetch gave null. isNewTrackHtml compares against it
   * so that a repeat request for the same stream skips the network and shows empty info. It is
   * volatile because a background task's listener leads to the write.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that must be expanded by the playlist
   * manager. It decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When set, the service connection and refreshList start track 0 and then clear it. onCreate
   * resets it to false.
   */
  private boolean startProgressPending;
  /**
   * Set when the framework asks for a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view shows expansion progress. It is null until the options
   * menu is built, or when no refresh action is needed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefreshAction request made before the menu existed, so onCreateOptionsMenu can
   * expand the action once the item is there. It survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
   * in the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is up. The dialog's OK and cancel listeners clear it, and onCreate uses it
   * to pick a maximum playlist age of 0.
   */
  boolean showingTrackInfo;
  /**
   * The screen's own list. It is replaced by the service's matching list on connect or by the
   * manager's loaded list, and is null until one of the playlist sources delivers.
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
   * Starts at the sentinel -1. onCreate fills it from AppUtils.getAppNameResId, and the share
   * fallbacks pass it to AppUtils.getAppName.
   */
  int defaultColor = -1;
  /**
   * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track index carried across the
   * permission dialogs and the settings screen. Both fields use -1 for none and are saved across
   * recreation.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for the controls. applyThemeColors replaces these defaults with theme or swatch colours;
   * inactiveColor goes to the shuffle and repeat icons when their mode is off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBinding is set as soon as a bind is requested, before the connection callback sets
   * serviceBound. onStart checks both so a bind still in flight is not requested twice, and onStop
   * unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches that decide which long-press entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Visibility that the next blink tick applies to the current time label. It flips after each
   * tick.
   */
  private boolean timeVisible = false;
  /**
   * Created during construction, so it posts to the thread that created the activity. Dialog swaps
   * after a metadata fetch run through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int displayRotation = -1;

  private ServiceConnection playServiceConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(final ComponentName name,final IBinder binder)
      {
      // The binder is a ServiceBinder holding a reference to the service; the cast assumes the
      // bound service is an AudioService.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A paused service holding this screen's list makes the time label blink at once, without
      // waiting for a state broadcast.
      if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistActive())
        {
        startBlinking();
        }
      if (playlist != null && audioService != null)
        {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
          {
          // A non-empty service list that matches ours replaces ours, so the activity and the
          // service share one object whose current index and state the service keeps up to date.
          if (playlist.matches(servicePlaylist))
            {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              {
              adapter.setPlaylist(servicePlaylist);
              }
            }
          }
        else
          {
          // The service has no list or an empty one, so ours is handed over. A service holding a
          // different non-empty list keeps it, and isPlaylistActive stays false for this screen.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          }
        // Any start request that arrived before the bind finished is carried out now at track 0.
        if (startProgressPending)
          {
          playTrackAt(0);
          startProgressPending = false;
          }
        }
      // The indicators reflect the modes read from preferences, not those of the list the service
      // now holds.
      updateModeIndicators();
      }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
      {
      // Only the flag is cleared; audioService keeps the old reference until onDestroy sets it to
      // null.
      serviceBound = false;
      }
    };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(final ComponentName name,final IBinder binder)
      {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      // The cache file is chosen before the status task starts, so the task's lookups use this
      // screen's cache.
      audioCacheService.selectCache("Audio271466_cache.dat");
      // A new task runs on every connection; onStop cancels whichever one is current.
      cacheStatusTask = new CacheStatusTask();
      cacheStatusTask.activity = Audio271466.this;
      cacheStatusTask.execute();
      }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
      {
      cacheServiceBound = false;
      // cacheSession belongs to the cache service connection and is dropped with it.
      cacheSession = null;
      audioCacheService = null;
      }
    };

  // Toggles the current time text on every tick so it blinks while paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
    @Override
    public final void run()
      {
      // The label is found lazily by setCurrentTimeText, so ticks before the first time update do
      // nothing.
      if (currentTimeView != null)
        {
        if (timeVisible)
          {
          currentTimeView.setVisibility(View.VISIBLE);
          }
        else
          {
          currentTimeView.setVisibility(View.INVISIBLE);
          }
        timeVisible = !timeVisible;
        }
      }
    });

  /**
   * Polls about once a second. Each run copies the service position to the seek bar and time label
   * and posts itself again only while the service is playing, so the loop ends on its own after a
   * pause or stop.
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
          int currentPosition = audioService.getPosition();
          // A position of -1 means the service has none, and the label shows "0:00".
          if (currentPosition != -1)
            {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(formatTime(currentPosition));
            }
          else
            {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
            }
          if (audioService.isPlaying())
            {
            seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      }
    };

  /**
   * Builds the share text for a track. For title "Song", artist "Band" and year "1999" with no
   * album it gives "Song (Band, 1999)"; a remote track then gets a space and its uri appended. The
   * result is always wrapped in the listening_to string.
   */
  private String getListeningText(final AudioItem item)
    {
    String text;
    if (item != null)
      {
      text = item.title;
      if (text != null && text.length() > 0)
        {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of artist, album and year is present, and
        // the values present are joined by ", " in that order.
        if (hasArtist || hasAlbum || hasYear)
          {
          String details = text + " (";
          if (hasArtist)
            {
            details = details + artist;
            if (hasAlbum)
              {
              details = details + ", " + album;
              }
            if (hasYear)
              {
              details = details + ", " + year;
              }
            }
          else if (hasAlbum)
            {
            details = details + album;
            if (hasYear)
              {
              details = details + ", " + year;
              }
            }
          else if (hasYear)
            {
            details = details + year;
            }
          text = details + ")";
          }
        if (item.isRemote())
          {
          if (text.length() > 0)
            {
            text = text + " ";
            }
          text = text + item.uri;
          }
        }
      else
        {
        // Without a title the uri alone is used, or an empty string when there is none.
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          {
          text = item.uri;
          }
        else
          {
          text = "";
          }
        }
      }
    else
      {
      text = "";
      }
    return getString(R.string.listening_to, text);
    }

  /**
   * First step of a ringtone request once write settings is granted. It stores the request so the
   * rationale dialog and onRequestPermissionsResult can pick it up, asks for storage write
   * permission if it is missing, and otherwise applies the sound right away.
   */
  private void requestStoragePermission(final int requestCode,final int trackIndex)
    {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
      // When the system suggests a rationale, the request waits for the user's answer in the
      // dialog; any answer other than OK clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
              {
              @Override
              public final void onClick(final DialogInterface dialog,final int which)
                {
                switch (which)
                  {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                  // The request code given to the system is the pending one (1, 2 or 3), so
                  // onRequestPermissionsResult can tell which sound type was asked for.
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio271466.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                    break;

                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              },
            new DialogInterface.OnCancelListener()
              {
              @Override
              public final void onCancel(final DialogInterface dialog)
                {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                }
              });
        }
      else
        {
        // No rationale needed: the system prompt is shown directly, and the answer arrives in
        // onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
      }
    else
      {
      // With permission already granted the request code maps to a RingtoneManager type: 1 to
      // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4.
      switch (requestCode)
        {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
        }
      // Cleared only on this direct path; on the prompt path onRequestPermissionsResult clears the
      // pending values once the answer arrives.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
      }
    }

  /**
   * Asks the playlist manager service to load the saved JSON playlist if it is younger than
   * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver, and the latter triggers an expansion.
   */
  private void loadPlaylist(final long maxAgeMillis)
    {
    Intent intent = new Intent("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.LOAD", null, this,
        Audio271466_PlaylistManager.class);
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271466_playlist.json");
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
    }

  /**
   * Fills the dialog 2 fields from a track and optional stream info. Artist, album and year are
   * always emptied here, so those dialog sections stay hidden and only title, stream status and
   * description can show.
   */
  private void setTrackInfo(final AudioItem item,final ShoutcastInfo info)
    {
    // The sentinel from ShoutcastInfo.empty() is compared by reference, so only that object and
    // null count as having no stream data.
    if (info != null && info != ShoutcastInfo.empty())
      {
      String sep = System.getProperty("line.separator");
      // With a current song the title becomes the track title, two line separators and the song;
      // for "Radio" and "Tune" that is "Radio", an empty line, then "Tune".
      if (info.getSongTitle().length() > 0)
        {
        trackInfoTitle = item.title + sep + sep + info.getSongTitle();
        }
      else
        {
        trackInfoTitle = item.title;
        }
      // Five lines: online or offline from a non-zero status, current and unique listeners, peak
      // listeners, maximum listeners and bitrate, separated by the platform line separator.
      trackInfoShoutcast = new StringBuilder()
          .append(info.status != 0 ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(sep)
          .append(getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners)).append(sep)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep)
          .append(getString(R.string.metadata_bitrate, info.bitrate))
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
   * Called by the metadata listeners when a fetch ends. It swaps the progress dialog for the info
   * dialog on the handler thread.
   */
  private void showTrackInfo(final AudioItem item,final ShoutcastInfo info)
    {
    // Cleared at once so a save before the posted swap runs does not store a finished fetch as
    // still pending.
    metadataTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
      {
      handler.post(new Runnable()
        {
        @Override
        public final void run()
          {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3)
          // rebuilds it and onPrepareDialog runs again.
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A live stream whose fetch produced null is remembered, so the next info request for
          // the same uri shows empty info instead of fetching again.
          if (info == null && item.type.isLive())
            {
            lastBadHtml = item.uri;
            }
          }
        });
      }
    }

  /**
   * Sets the shuffle icon tint from the mode. The SHUFFLE case changes only the tint and keeps the
   * current image.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      {
      switch (mode)
        {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }

  /**
   * Applies a shuffle mode to both the screen's list and the service's list, updates the icon,
   * saves the mode and shows an optional toast. A null or empty toastText shows nothing, which the
   * options menu relies on.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,final String toastText)
    {
    if (playlist != null)
      {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        {
        // Turning shuffle on reorders our list right away; turning it off only changes the mode
        // field here.
        playlist.shuffle();
        }
      }
    Playlist servicePlaylist;
    if (audioService != null)
      {
      servicePlaylist = audioService.getPlaylist();
      }
    else
      {
      servicePlaylist = null;
      }
    if (servicePlaylist != null)
      {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service list is shuffled when there is no local list or when hasSameTracks says the
      // two lists differ.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
        {
        servicePlaylist.shuffle();
        }
      }
    updateShuffleIndicator(shuffleMode);
    // The same preferences file is read by getShuffleMode and getRepeatMode, so the stored mode
    // outlives this screen and is applied to newly loaded lists.
    SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
        {
        // The enum name is stored so that valueOf can turn it back into a mode.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after sees the new value.
        editor.commit();
        }
      }
    if (toastText != null && toastText.length() > 0)
      {
      showToast(toastText);
      }
    }

  /**
   * Sets the repeat icon image and tint from the mode; ONE_TRACK is the only mode with its own
   * image.
   */
  @SuppressWarnings("deprecation")
  private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      {
      switch (mode)
        {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }

  /**
   * Pushes a repeat mode to the service and the screen's list, updates the icon, saves the mode in
   * preferences and shows an optional toast; a null or empty toastText shows nothing.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode,final String toastText)
    {
    if (audioService != null)
      {
      audioService.setRepeatMode(repeatMode);
      }
    if (playlist != null)
      {
      playlist.repeatMode = repeatMode;
      }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
        {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
        }
      }
    if (toastText != null && toastText.length() > 0)
      {
      showToast(toastText);
      }
    }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing the
   * dialog without a button goes to the cancel listener instead.
   */
  private void showPermissionDialog(final String message,final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener)
    {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

  /**
   * Shows exactly one of play and pause. Pause is shown only when the service is playing this
   * screen's list; in every other case play is shown. The button views are looked up once and
   * cached.
   */
  private void updatePlayPauseButtons(final boolean playing)
    {
    boolean active = playing && isPlaylistActive();
    if (playButton == null)
      {
      playButton = (ImageButton)findViewById(R.id.play);
      }
    if (playButton != null)
      {
      if (active)
        {
        playButton.setVisibility(View.GONE);
        }
      else
        {
        playButton.setVisibility(View.VISIBLE);
        }
      }
    if (pauseButton == null)
      {
      pauseButton = (ImageButton)findViewById(R.id.pause);
      }
    if (pauseButton != null)
      {
      if (active)
        {
        pauseButton.setVisibility(View.VISIBLE);
        }
      else
        {
        pauseButton.setVisibility(View.GONE);
        }
      }
    }

  /**
   * True only when the cache service is bound, the uri is non-empty and a file exists at the local
   * path the cache service gives for it.
   */
  private boolean isCachedFileAvailable(final String uri)
    {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getLocalPath(uri)).exists();
    }

  /**
   * False for null and for the uri remembered in lastBadHtml. For example, after a null fetch for
   * a stream, a second request for the same stream uri gets false and skips the fetch.
   */
  private boolean isNewTrackHtml(final String uri)
    {
    return uri != null && !uri.equals(lastBadHtml);
    }

  private static String formatTime(final int millis)
    {
    return TimeFormat.format(millis);
    }

  /**
   * Used on devices where this app may not yet change system settings. It stores the request,
   * explains the need in a dialog, and on OK opens the system screen for this package. The result
   * comes back to onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(final int requestCode,final int trackIndex)
    {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
          {
          @Override
          public final void onClick(final DialogInterface dialog,final int which)
            {
            switch (which)
              {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                // The system screen where the user grants this app permission to change system
                // settings; onActivityResult checks canWriteSettings again when it closes.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                startActivityForResult(intent, 50);
                break;

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          },
        new DialogInterface.OnCancelListener()
          {
          @Override
          public final void onCancel(final DialogInterface dialog)
            {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            }
          });
    }

  // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
  private void syncServicePlaylist(final Playlist newPlaylist)
    {
    // Nothing is done without a bound service or a new list. When the service has a list, the new
    // list inherits the service's current track and player state before the hand-over.
    if (audioService != null && newPlaylist != null)
      {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
        {
        Playlist.sync();
        // A service list that is sameAs ours already shares its position, so the index transfer is
        // skipped and only the player state is copied.
        if (!servicePlaylist.sameAs(playlist))
          {
          // A service playing some other list keeps it: the method returns without handing over
          // the new one.
          if (!servicePlaylist.matches(newPlaylist))
            {
            return;
            }
          // The service list's current index is trusted only while its item is the one the service
          // reports as current; otherwise the current item is searched for in the new list, first
          // as an item and then by uri.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
            {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
              {
              index = newPlaylist.indexOf(current);
              if (index == -1)
                {
                index = newPlaylist.indexOf(current.uri);
                }
              }
            else
              {
              index = -1;
              }
            }
          // Any index not valid for the new list, including -1, leaves the new list's current
          // index as it was.
          if (newPlaylist.isValidIndex(index))
            {
            newPlaylist.setCurrentIndex(index);
            }
          }
        // The list carries the service's playback state, which savePosition later stores under
        // "playerState".
        newPlaylist.playerState = audioService.getState();
        }
      // Reached when the service had no list or its list matches. startIndex is zeroed here, as
      // everywhere a list is handed to the service.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
      }
    }

  /**
   * Reuses one Toast for the life of the activity, so a new message replaces the text of one still
   * showing instead of queuing behind it. Null or empty text shows nothing.
   */
  private void showToast(final String text)
    {
    if (text != null && text.length() > 0)
      {
      if (toast == null)
        {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
      if (toast != null)
        {
        toast.setText(text);
        toast.show();
        }
      }
    }

  /**
   * Tints the controls. A colour of -1 means the active colour comes from the toolbar theme's
   * primary text colour, and any other value is used directly. The inactive colour is derived from
   * the active one through the same theme and falls back to the active colour when the theme
   * attribute is missing.
   */
  private void applyThemeColors(final int color)
    {
    if (color == -1)
      {
      int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
        {
        this.activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, themeRes));
        }
      }
    else
      {
      this.activeColor = color;
      }
    inactiveColor = this.activeColor;
    int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0)
      {
      inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeRes), this.activeColor);
      }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      {
      titleView.setTextColor(this.activeColor);
      }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      {
      currentView.setTextColor(this.activeColor);
      }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
      {
      totalView.setTextColor(this.activeColor);
      }
    }

  /**
   * Checks that external storage is mounted, that the index names a track, that the track is not a
   * live stream and that a ringtone goes only to a phone, then hands the track, its folder and the
   * type to SetRingtoneService. Every failure is reported with a long toast.
   */
  private void setAsRingtone(final int index,final int ringtoneType)
    {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
      if (playlist != null)
        {
        AudioItem item;
        if (playlist.isValidIndex(index))
          {
          item = playlist.getItem(index);
          }
        else
          {
          item = null;
          }
        if (item != null)
          {
          if (item.type.isLive())
            {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
          else if (!isCellularPhone() && ringtoneType == 1)
            {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          else
            {
            // The service does the work; its outcome is broadcast as RINGTONE_SET or ERROR to
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
            }
          }
        else
          {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
      else
        {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    else
      {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      }
    }

  /**
   * Looks the label up on first use and caches it; onStop does not clear this cache.
   */
  private void setTotalTimeText(final String text)
    {
    if (totalTimeView == null)
      {
      totalTimeView = (TextView)findViewById(R.id.time_total);
      }
    if (totalTimeView != null)
      {
      totalTimeView.setText(text);
      }
    }

  /**
   * Selects track index in the screen's list and, when the adapter has that row and the service is
   * bound, hands the list to the service and sends it the play action with the index. Without an
   * adapter row or a service only the local current index changes.
   */
  private void playTrackAt(final int index)
    {
    if (playlist != null)
      {
      playlist.setCurrentIndex(index);
      }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
      {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar take the title from the
      // service's now-playing text.
      trackTitleView = null;
      // While unbound, the started intent is also bound so the connection callback finishes the UI
      // update; when bound the seek bar is refreshed now.
      if (!serviceBound)
        {
        serviceBinding = true;
        bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
      else
        {
        updateSeekBar();
        }
      }
    }

  private void setCurrentTimeText(final String text)
    {
    if (currentTimeView == null)
      {
      currentTimeView = (TextView)findViewById(R.id.time_current);
      }
    if (currentTimeView != null)
      {
      currentTimeView.setText(text);
      }
    }

  /**
   * Always returns "audio_event".
   */
  private static String getAnalyticsEventName()
    {
    return "Audio".toLowerCase() + "_event";
    }

  /**
   * Maps a RingtoneManager type to its display name: 1 ringtone, 2 notification sound, 4 alarm
   * sound. Any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(final int ringtoneType)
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
   * Stores the text in statusText, so it survives recreation, and shows it in the title label,
   * which is found and cached on first use.
   */
  private void setTrackTitle(final String title)
    {
    statusText = title;
    if (trackTitleView == null)
      {
      trackTitleView = (TextView)findViewById(R.id.track_title);
      }
    if (trackTitleView != null)
      {
      trackTitleView.setText(title);
      }
    }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays and save it once built.
   * The answer comes as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, and the refresh
   * action shows progress until then.
   */
  private void expandPlaylist()
    {
    Intent intent = new Intent("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio271466_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio271466/playlist_754665_591227_271466";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The manager reads its starting list from this static slot, so the list must be set before
    // the service is started.
    Audio271466_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271466_track_files);
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271466_track_titles);
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio271466_track_descriptions);
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271466_track_types);
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271466_playlist.json");
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // If the menu is not built yet, this only sets startProgressWhenReady, and onCreateOptionsMenu
    // shows the progress later.
    showRefreshAction();
    }

  /**
   * Puts the current list into the RecyclerView by creating the adapter on first call and swapping
   * its list afterwards, then scrolls to the position savePosition stored.
   */
  private void refreshList()
    {
    if (recyclerView != null)
      {
      if (recyclerView.getAdapter() == null)
        {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271466));
        }
      else
        {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
          {
          adapter.setPlaylist(playlist);
          }
        }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
        {
        // Reads the first fully visible row from the activity's private preferences; it is 0 when
        // nothing was saved.
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null)
          {
          layoutManager.scrollToPosition(listIndex);
          }
        }
      // A pending start plays track 0 only after both the list and the service exist, and the flag
      // is cleared either way.
      if (startProgressPending && playlist != null && audioService != null)
        {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||, so the start happens when the service is stopped, or when it
        // is paused on a different list. A paused service on the same list is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
          {
          playTrackAt(0);
          }
        startProgressPending = false;
        }
      }
    }

  /**
   * The stored preference wins. The fallbacks (playlist, then service, then OFF) are reached only
   * when getSharedPreferences returns null; an unrecognised stored name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
    {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
      {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
    if (mode == null)
      {
      if (playlist != null)
        {
        mode = playlist.repeatMode;
        }
      else if (audioService != null)
        {
        mode = audioService.getRepeatMode();
        }
      else
        {
        mode = Playlist.RepeatMode.OFF;
        }
      }
    return mode;
    }

  /**
   * Same lookup order as getRepeatMode: the stored preference, then the playlist, then the
   * service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
    {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
      {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
    if (mode == null)
      {
      if (playlist != null)
        {
        mode = playlist.shuffleMode;
        }
      else if (audioService != null)
        {
        mode = audioService.getShuffleMode();
        }
      else
        {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    return mode;
    }

  /**
   * Saves the list scroll position, and with a list also its player state and current index, into
   * the activity's private preferences. It runs in onPause and before a refresh.
   */
  private void savePosition()
    {
    if (layoutManager != null)
      {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is fully visible, for example with an empty list, the method returns -1, which
      // is stored as 0.
      if (firstVisible == -1)
        {
        firstVisible = 0;
        }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
   * The central test used by the controls and receivers: the service is bound and its list matches
   * this screen's list.
   */
  private boolean isPlaylistActive()
    {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

  /**
   * On API 23 and later, changing system settings needs a permission the user grants in system
   * settings; earlier versions need no such grant.
   */
  private boolean canWriteSettings()
    {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

  /**
   * Stops the timer and then forces the label visible, so a blink that ended on a hidden tick does
   * not leave the time hidden.
   */
  private void stopBlinking()
    {
    if (blinkTimer != null && currentTimeView != null)
      {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
      }
    }

  /**
   * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
   * false.
   */
  private boolean isCellularPhone()
    {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

  /**
   * Expanding the refresh item's action view shows the progress. Without the item yet, the request
   * is remembered for onCreateOptionsMenu.
   */
  private void showRefreshAction()
    {
    if (refreshMenuItem != null)
      {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
      }
    else
      {
      startProgressWhenReady = true;
      }
    }

  /**
   * Also clears the remembered request, so a menu built later does not show progress that already
   * ended.
   */
  private void hideRefreshAction()
    {
    if (refreshMenuItem != null)
      {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
    startProgressWhenReady = false;
    }

  /**
   * Used on a stop: the seek bar and time label go back to 0 and "0:00" while the total time
   * stays.
   */
  private void resetSeekBar()
    {
    if (seekBar == null)
      {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
    if (seekBar != null)
      {
      seekBar.setProgress(0);
      }
    setCurrentTimeText("0:00");
    }

  /**
   * Looks the seek bar up again on each call. It is enabled only while this screen's list is
   * active; then it takes its range, position and labels from the service, restarts the progress
   * poll when playing, and installs a seek listener. When inactive it is disabled.
   */
  private void updateSeekBar()
    {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      {
      if (audioService != null && isPlaylistActive())
        {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
          {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the cached title view was cleared, as
          // playTrackAt and onStop do.
          if (trackTitleView == null)
            {
            setTrackTitle(audioService.getNowPlayingText());
            }
          int position = audioService.getPosition();
          if (position != -1)
            {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
            }
          else
            {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            }
          int duration = audioService.getDuration();
          if (duration != -1)
            {
            setTotalTimeText(TimeFormat.format(duration));
            }
          else
            {
            setTotalTimeText("0:00");
            }
          // Starts the one-second poll in progressUpdater while playing.
          if (audioService.isPlaying())
            {
            seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        else
          {
          seekBar.setProgress(0);
          }
        // A fresh listener is set on each call; only drags by the user seek, and only while the
        // list is still active.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
          @Override
          public final void onProgressChanged(final SeekBar bar,final int seekPosition,final boolean fromUser)
            {
            if (fromUser && audioService != null)
              {
              if (isPlaylistActive())
                {
                audioService.seekTo(seekPosition);
                }
              setCurrentTimeText(formatTime(seekPosition));
              }
            }

          @Override
          public final void onStartTrackingTouch(final SeekBar bar)
            {
            }

          @Override
          public final void onStopTrackingTouch(final SeekBar bar)
            {
            }
          });
        // Runs only on the active branch, so the buttons are left as they were while the seek bar
        // is disabled.
        updatePlayPauseButtons(audioService.isPlaying());
        }
      else
        {
        seekBar.setEnabled(false);
        }
      }
    }

  /**
   * Puts the list in the manager's static slot and asks it to write the JSON file; the manager
   * reports back with PLAYLIST_SAVED, which PlaylistManagerReceiver ignores.
   */
  private void savePlaylist()
    {
    Intent intent = new Intent("com.melvivan.musikpilihan.Audio271466.PlaylistManager.action.SAVE", null, this,
        Audio271466_PlaylistManager.class);
    intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271466_playlist.json");
    Audio271466_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    }

  /**
   * Started when the service is found or reported paused; stopBlinking ends it on play, prepare or
   * stop.
   */
  private void startBlinking()
    {
    if (blinkTimer != null)
      {
      blinkTimer.start();
      }
    }

  /**
   * Both indicators follow the stored preferences rather than any list's own fields.
   */
  private void updateModeIndicators()
    {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
    }

  /**
   * Row taps from the adapter; a negative index is ignored.
   */
  @Override
  public final void onItemClick(final int index)
    {
    if (index >= 0)
      {
      playTrackAt(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      }
    }

  /**
   * Builds the long-press menu for a row. Each entry's item id is the row index and its group id
   * names the action, which onContextItemSelected dispatches on. An invalid index adds nothing.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu,final int index)
    {
    if (playlist != null && playlist.isValidIndex(index))
      {
      AudioItem item = playlist.getItem(index);
      if (item != null)
        {
        menu.setHeaderTitle(item.title);
        // Group 6, track info, is offered only when the row has an item.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
      else
        {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
      // Ringtone needs the feature switch and a phone, matching the check in setAsRingtone.
      if (ringtoneEnabled && isCellularPhone())
        {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
      if (notificationSoundEnabled)
        {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
      if (alarmSoundEnabled)
        {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
      if (shareEnabled)
        {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
      // The cache entries of groups 11 to 19, for a cacheable track that is not live.
      if (item != null && item.isCacheable() && !item.type.isLive())
        {
        // Both flags are false unless the row is the current track of the list the service holds;
        // the second further needs the service to be paused.
        boolean current = isPlaylistActive() && playlist.isCurrentIndex(index);
        addCacheEntries(menu, index, item.uri, audioCacheService, current, current && audioService.isPaused());
        }
      }
    }

  @Override
  protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio271466_activity_title);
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

  @Override
  protected boolean isParentReachable()
    {
    // Resolved through the shared checker using the "material" style name.
    return parentChecker.isReachable(this, "material");
    }

  @Override
  protected boolean isToolbarEnabled()
    {
    return true;
    }

  /**
   * Handles the return from the system settings screen (request code 50). If the grant was given,
   * a stored ringtone request continues to the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(final int requestCode,final int resultCode,final Intent data)
    {
    if (requestCode == 50)
      {
      if (canWriteSettings())
        {
        // Both values must be set, since a recreation between the dialog and the return restores
        // them from the saved state.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        }
      else
        {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
   * Dispatches the control buttons. Play hands this screen's list to the service and plays its
   * current track; pause and stop go straight to the service. Previous and next go to the service
   * only when the list is active and otherwise just move the local cursor.
   */
  @Override
  public void onClick(final View view)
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
          // Plays the list's current track, or track 0 with no list.
          intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          }
        }
      else if (id == R.id.pause)
        {
        if (audioService != null)
          {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
      else if (id == R.id.stop)
        {
        if (audioService != null)
          {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
      else if (id == R.id.prev)
        {
        // With an inactive list, previous and next only move the highlighted row without starting
        // playback, and the adapter is redrawn to show it.
        if (isPlaylistActive())
          {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          }
        else if (playlist != null)
          {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            {
            adapter.notifyDataSetChanged();
            }
          }
        else
          {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      else if (id == R.id.next)
        {
        if (isPlaylistActive())
          {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          }
        else if (playlist != null)
          {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            {
            adapter.notifyDataSetChanged();
            }
          }
        else
          {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      else if (id == R.id.indicator_shuffle)
        {
        // Toggles between SEQUENTIAL and SHUFFLE according to the stored mode, with a toast
        // confirming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
        else
          {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        }
      else if (id == R.id.indicator_repeat)
        {
        // Each tap steps the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        // toast for each.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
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
   * Handles the long-press entries built by onCreateItemContextMenu: the group id picks the action
   * and the item id is the row index. Handled groups return true, unknown groups go to the
   * superclass, and an item id of -1 goes to the superclass without dispatch.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item)
    {
    int id = item.getItemId();
    boolean handled;
    if (id != -1)
      {
      switch (item.getGroupId())
        {
        case 1:
          // Sound requests go through up to two grants: write settings first, through the system
          // screen, then storage write. Each permission step carries the request code 1, 2 or 3.
          if (ringtoneEnabled)
            {
            if (canWriteSettings())
              {
              requestStoragePermission(1, id);
              // The break inside the if leaves the switch, so the settings request runs only when
              // canWriteSettings is false.
              break;
              }
            requestWriteSettingsPermission(1, id);
            }
          break;

        case 2:
          if (notificationSoundEnabled)
            {
            if (canWriteSettings())
              {
              requestStoragePermission(2, id);
              break;
              }
            requestWriteSettingsPermission(2, id);
            }
          break;

        case 3:
          if (alarmSoundEnabled)
            {
            if (canWriteSettings())
              {
              requestStoragePermission(3, id);
              break;
              }
            requestWriteSettingsPermission(3, id);
            }
          break;

        case 4:
          if (shareEnabled)
            {
            Intent shareIntent;
            if (playlist != null)
              {
              // Shares the row's listening text as plain text. The empty text check falls back to
              // the app name in the same listening_to wording.
              AudioItem track = playlist.getItem(id);
              if (track != null)
                {
                String listeningText = getListeningText(track);
                String text = listeningText.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : listeningText;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
              else
                {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
                }
              }
            else
              {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
              }
            if (shareIntent != null)
              {
              startActivity(shareIntent);
              }
            }
          break;

        case 6:
          if (playlist != null)
            {
            AudioItem track = playlist.getItem(id);
            if (track != null)
              {
              track.type.isLive();
              gettingTrackInfoItem = track;
              // Shows the progress dialog; onPrepareDialog then starts the fetch for
              // gettingTrackInfoItem, and showTrackInfo replaces it with the info dialog.
              showDialog(3);
              }
            }
          break;

        // Download and play. With the cache service bound the download is requested directly;
        // otherwise an intent with AUTOPLAY true starts the service, and its broadcast later
        // reaches AudioCacheServiceReceiver, which plays the track.
        case 11:
          if (playlist != null)
            {
            AudioItem track = playlist.getItem(id);
            if (track != null && track.isCacheable() && !track.type.isLive())
              {
              if (audioCacheService != null)
                {
                audioCacheService.downloadFile(track.uri, false, true);
                }
              else
                {
                Intent cacheIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
                startService(cacheIntent);
                }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              }
            }
          break;

        // Download only: the same two paths as group 11, with autoplay turned off.
        case 12:
          if (playlist != null)
            {
            AudioItem track = playlist.getItem(id);
            if (track != null && track.isCacheable() && !track.type.isLive())
              {
              if (audioCacheService != null)
                {
                audioCacheService.downloadFile(track.uri, false, false);
                break;
                }
              Intent cacheIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track.uri);
              cacheIntent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
              startService(cacheIntent);
              }
            }
          break;

        // Cancelling needs a bound cache service; without one the entry does nothing.
        case 13:
          if (playlist != null && audioCacheService != null)
            {
            AudioItem track = playlist.getItem(id);
            if (track != null)
              {
              audioCacheService.cancelDownload(track.uri);
              }
            }
          break;

        // Groups 14 and 15 both play the row through playTrackAt.
        case 14:
          playTrackAt(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrackAt(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop (16 and 17) act only when the row is the current track of the list the
        // service holds, so a stale menu cannot pause another track.
        case 16:
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(id))
            {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          break;

        case 17:
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(id))
            {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          break;

        // Resets a track's saved progress to 0. For the playing track the service also seeks to 0;
        // for another track only the cache's stored progress is reset, which needs the cache
        // service. The list is redrawn only when something was reset.
        case 18:
          if (audioService != null && playlist != null)
            {
            boolean progressReset;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
              {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                {
                audioCacheService.setProgress(playlist.getUri(id), 0);
                }
              progressReset = true;
              }
            else if (audioCacheService != null)
              {
              audioCacheService.setProgress(playlist.getUri(id), 0);
              progressReset = true;
              }
            else
              {
              progressReset = false;
              }
            if (progressReset)
              {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                {
                adapter.notifyDataSetChanged();
                }
              }
            }
          break;

        // Deletes the track's cached copy, directly through the bound cache service or by starting
        // it with a DELETE intent.
        case 19:
          if (playlist != null)
            {
            AudioItem track = playlist.getItem(id);
            if (track != null)
              {
              if (audioCacheService != null)
                {
                audioCacheService.deleteItem(track.uri);
                break;
                }
              Intent cacheIntent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", track.uri);
              startService(cacheIntent);
              }
            }
          break;

        // Unknown groups go to the superclass, which skips the handled = true below.
        default:
          return super.onContextItemSelected(item);
        }
      handled = true;
      }
    else
      {
      handled = super.onContextItemSelected(item);
      }
    return handled;
    }

  /**
   * Inflates the music controls, wires the buttons and list, restores saved state, then obtains
   * the playlist: it builds the list from resource arrays, asks the manager to load it, or waits
   * for a manager already busy. Last it records the display rotation and applies theme colours.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio271466_activity_title);
    // The controls are inflated from a stub; View.NO_ID keeps the stub's own id on the inflated
    // layout, so later lookups of R.id.music_controls find it.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
      {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        {
        stub.setVisibility(View.GONE);
        }
      }
    if (playButton == null)
      {
      playButton = (ImageButton)findViewById(R.id.play);
      }
    if (playButton != null)
      {
      playButton.setOnClickListener(this);
      }
    if (pauseButton == null)
      {
      pauseButton = (ImageButton)findViewById(R.id.pause);
      }
    if (pauseButton != null)
      {
      pauseButton.setOnClickListener(this);
      }
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null)
      {
      prev.setOnClickListener(this);
      }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null)
      {
      next.setOnClickListener(this);
      }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      {
      shuffleButton.setOnClickListener(this);
      }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      {
      repeatButton.setOnClickListener(this);
      }
    // The layout manager is kept in a field because savePosition and refreshList read and set the
    // scroll position through it.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Filled only once, while still at the -1 sentinel.
    if (defaultColor == -1)
      {
      defaultColor = AppUtils.getAppNameResId(this);
      }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
      {
      // The keys here must match those written in onSaveInstanceState, including the spelling
      // "LastBad7Html".
      boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch or an open info dialog counts as restoring track info, which changes the
      // load age below.
      restoringTrackInfo = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        {
        setTrackTitle(statusText);
        }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      }
    else
      {
      restoringTrackInfo = false;
      }
    // A recreated screen never starts playback on its own.
    startProgressPending = false;
    // When the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the list. A running expansion also shows the refresh progress.
    if (!Audio271466_PlaylistManager.isLoadingOrExpanding(this))
      {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio271466_track_types, R.array.Audio271466_track_files);
      if (playlistExpandable)
        {
        needRefreshAction = true;
        // Normally a saved list up to 86400000 ms (24 hours) old is accepted. While track info is
        // shown or pending, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
        }
      else
        {
        // A non-expandable list is built synchronously from the four resource arrays with the
        // stored modes, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio271466/playlist_754665_591227_271466";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
            R.array.Audio271466_track_files,
            R.array.Audio271466_track_titles,
            R.array.Audio271466_track_descriptions,
            R.array.Audio271466_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
        }
      }
    else
      {
      // On a fresh start the expandable flags come from the resource arrays; after recreation the
      // restored values are kept.
      if (savedInstanceState == null)
        {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio271466_track_types,
            R.array.Audio271466_track_files);
        }
      if (Audio271466_PlaylistManager.isExpanding(this))
        {
        showRefreshAction();
        }
      }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The rotation is read once here.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      {
      displayRotation = display.getRotation();
      }
    // -1 selects the toolbar theme colours; onToolbarSwatchReady later calls again with the swatch
    // text colour.
    applyThemeColors(-1);
    }

  /**
   * Builds the two managed dialogs: 2 shows track info and 3 is the progress shown during a
   * metadata fetch. Their contents are filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(final int dialogId)
    {
    Dialog dialog;
    switch (dialogId)
      {
      case 2:
        // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
          @Override
          public final void onClick(final DialogInterface dialogInterface,final int which)
            {
            showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          @Override
          public final void onCancel(final DialogInterface dialogInterface)
            {
            showingTrackInfo = false;
            }
          }).create();
        break;

      case 3:
        // Cancelling stops the fetch and removes the dialog, so the next request builds it anew
        // and prepares a new fetch.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          @Override
          public final void onCancel(final DialogInterface dialogInterface)
            {
            if (metadataTask != null)
              {
              metadataTask.cancel(true);
              metadataTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
              }
            }
          });
        break;

      default:
        dialog = super.onCreateDialog(dialogId);
        break;
      }
    return dialog;
    }

  /**
   * Inflates the list menu, keeps or removes the share and refresh items, and shows refresh
   * progress requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
    {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
      {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
        {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
          {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    else
      {
      menu.removeItem(R.id.share);
      }
    // The refresh item is kept only for expandable lists; removing it otherwise leaves
    // refreshMenuItem null, so showRefreshAction only records its flag.
    if (needRefreshAction)
      {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        {
        showRefreshAction();
        }
      }
    else
      {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }
    // Calls a superclass overload that takes the inflater and a flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
    }

  /**
   * Cancels any metadata fetch and stops the blink timer, so no callback reaches a destroyed
   * screen.
   */
  @Override
  protected void onDestroy()
    {
    super.onDestroy();
    if (metadataTask != null)
      {
      metadataTask.cancel(true);
      metadataTask = null;
      }
    gettingTrackInfoItem = null;
    audioService = null;
    if (blinkTimer != null)
      {
      blinkTimer.stop();
      }
    }

  /**
   * Handles the options menu: refresh, repeat and shuffle modes, share and stop. Items not handled
   * here, including both shuffle items, fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
    {
    boolean handled;
    switch (item.getItemId())
      {
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The scroll position is saved first, so refreshList can restore it when the expanded list
      // arrives.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // The repeat items are handled only while a list exists.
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

      // With a track in the service, the text is its now-playing title, with the uri appended for
      // a remote item. Otherwise it falls back to the list's current item.
      case R.id.share:
        String text = "";
        if (audioService != null && audioService.hasTrack())
          {
          String title = audioService.getNowPlayingText();
          // A title equal to the no_track placeholder is not shared.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
            text = getString(R.string.listening_to, title);
            }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote())
            {
            if (text.length() > 0)
              {
              text = text + " ";
              }
            text = text + current.uri;
            }
          }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
          text = getListeningText(playlist.getCurrentItem());
          }
        // An empty text falls back to listening_to filled with AppUtils.getAppName for
        // defaultColor. This happens, for example, with a prepared service that has neither title
        // nor uri.
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;

      // Both shuffle items apply the mode and still return false, so the superclass also sees the
      // selection.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null)
          {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        handled = true;
        break;

      default:
        handled = false;
        break;
      }
    return handled || super.onOptionsItemSelected(item);
    }

  /**
   * Saves the scroll position and current track every time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
    {
    super.onPause();
    savePosition();
    retainingInstance = false;
    }

  /**
   * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the metadata fetch for
   * gettingTrackInfoItem. Runs each time either dialog is shown.
   */
  @Override
  protected void onPrepareDialog(final int dialogId,final Dialog dialog)
    {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2)
      {
      // Fills the view only while showingTrackInfo is set and the dialog's view exists.
      if (this.showingTrackInfo && trackInfoView != null)
        {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
            titleText.setText(trackInfoTitle);
            }
          else
            {
            titleText.setText(getString(R.string.track_has_no_title));
            }
          }
        // Each section (artist, album, year, stream, description) has a heading, a rule and a text
        // view; all three are shown when the text is non-empty and hidden otherwise.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
          if (artistHeading != null)
            {
            artistHeading.setVisibility(View.VISIBLE);
            }
          if (artistLine != null)
            {
            artistLine.setVisibility(View.VISIBLE);
            }
          if (artistText != null)
            {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (artistHeading != null)
            {
            artistHeading.setVisibility(View.GONE);
            }
          if (artistLine != null)
            {
            artistLine.setVisibility(View.GONE);
            }
          if (artistText != null)
            {
            artistText.setVisibility(View.GONE);
            }
          }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
          if (albumHeading != null)
            {
            albumHeading.setVisibility(View.VISIBLE);
            }
          if (albumLine != null)
            {
            albumLine.setVisibility(View.VISIBLE);
            }
          if (albumText != null)
            {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (albumHeading != null)
            {
            albumHeading.setVisibility(View.GONE);
            }
          if (albumLine != null)
            {
            albumLine.setVisibility(View.GONE);
            }
          if (albumText != null)
            {
            albumText.setVisibility(View.GONE);
            }
          }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
          if (yearHeading != null)
            {
            yearHeading.setVisibility(View.VISIBLE);
            }
          if (yearLine != null)
            {
            yearLine.setVisibility(View.VISIBLE);
            }
          if (yearText != null)
            {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (yearHeading != null)
            {
            yearHeading.setVisibility(View.GONE);
            }
          if (yearLine != null)
            {
            yearLine.setVisibility(View.GONE);
            }
          if (yearText != null)
            {
            yearText.setVisibility(View.GONE);
            }
          }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
          if (shoutcastHeading != null)
            {
            shoutcastHeading.setVisibility(View.VISIBLE);
            }
          if (shoutcastLine != null)
            {
            shoutcastLine.setVisibility(View.VISIBLE);
            }
          if (shoutcastText != null)
            {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (shoutcastHeading != null)
            {
            shoutcastHeading.setVisibility(View.GONE);
            }
          if (shoutcastLine != null)
            {
            shoutcastLine.setVisibility(View.GONE);
            }
          if (shoutcastText != null)
            {
            shoutcastText.setVisibility(View.GONE);
            }
          }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
          if (descriptionHeading != null)
            {
            descriptionHeading.setVisibility(View.VISIBLE);
            }
          if (descriptionLine != null)
            {
            descriptionLine.setVisibility(View.VISIBLE);
            }
          if (descriptionText != null)
            {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the restored offset can be
            // reached.
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
              {
              scroll.post(new Runnable()
                {
                @Override
                public final void run()
                  {
                  scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        else
          {
          if (descriptionHeading != null)
            {
            descriptionHeading.setVisibility(View.GONE);
            }
          if (descriptionLine != null)
            {
            descriptionLine.setVisibility(View.GONE);
            }
          if (descriptionText != null)
            {
            descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    else if (dialogId == 3)
      {
      // Dialog 3 picks the fetch by track kind: a live stream asks the stream for its status, a
      // non-live asset reads its file, and other tracks are read from their uri. Non-live results
      // are ignored and shown as empty stream info.
      final AudioItem item = this.gettingTrackInfoItem;
      if (item != null)
        {
        if (item.type.isLive())
          {
          // A stream whose last fetch gave null is not fetched again; it gets empty info at once.
          if (isNewTrackHtml(item.uri))
            {
            this.gettingTrackInfoItem = item;
            MetadataTask.Listener listener = new MetadataTask.Listener()
              {
              @Override
              public final void onShoutcastInfo(final ShoutcastInfo info)
                {
                showTrackInfo(item, info);
                }
              };
            MetadataTask task = new MetadataTask(listener);
            metadataTask = task;
            task.execute(new String[]{item.uri});
            }
          else
            {
            showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
        else
          {
          this.gettingTrackInfoItem = item;
          MetadataTask.Listener listener = new MetadataTask.Listener()
            {
            @Override
            public final void onShoutcastInfo(final ShoutcastInfo info)
              {
              showTrackInfo(item, ShoutcastInfo.empty());
              }
            };
          if (item.isAsset())
            {
            AssetMetadataTask task = new AssetMetadataTask(listener);
            metadataTask = task;
            try
              {
              String uri = item.uri;
              String folder = playlist.folder;
              // Asset paths are relative to the playlist folder when it is non-empty; folder
              // "music" and uri "a.mp3" open "music/a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
            catch (IOException e)
              {
              // A missing asset drops the pending fetch and removes the progress dialog through
              // the handler, so no info dialog follows.
              e.printStackTrace();
              metadataTask = null;
              this.gettingTrackInfoItem = null;
              if (handler != null)
                {
                handler.post(new Runnable()
                  {
                  @Override
                  public final void run()
                    {
                    removeDialog(3);
                    }
                  });
                }
              }
            }
          else
            {
            RemoteMetadataTask task = new RemoteMetadataTask(listener);
            metadataTask = task;
            task.execute(new String[]{item.uri});
            }
          }
        }
      else if (handler != null)
        {
        // Without a track to fetch, the progress dialog is removed at once.
        handler.post(new Runnable()
          {
          @Override
          public final void run()
            {
            removeDialog(3);
            }
          });
        }
      }
    }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
    {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
      {
      SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null)
        {
        MenuItem submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (submenuItem != null)
          {
          submenuItem.setChecked(true);
          }
        }
      }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
      {
      SubMenu submenu = repeatMenu.getSubMenu();
      if (submenu != null)
        {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId;
        switch (repeatMode)
          {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            itemId = R.id.repeat_mode_off;
            break;
          }
        MenuItem repeatItem = submenu.findItem(itemId);
        if (repeatItem != null)
          {
          repeatItem.setChecked(true);
          }
        }
      }
    return super.onPrepareOptionsMenu(menu);
    }

  /**
   * Continues a ringtone request after the storage prompt, mapping the request code to the sound
   * type as the granted path of requestStoragePermission does. A denial or an empty result array
   * only clears the pending request.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,final String[] permissions,final int[] grantResults)
    {
    switch (requestCode)
      {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    // Cleared for every request code, including those passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
    }

  /**
   * On return to the screen an expandable list is refreshed from the manager's last status: an
   * expanded list is expanded again, and a saved list is reloaded if under 24 hours old.
   */
  @Override
  protected void onRestart()
    {
    super.onRestart();
    if (playlistExpandable)
      {
      AdBanner.refresh();
      PlaylistStatus status = Audio271466_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        {
        expandPlaylist();
        }
      else if (status == PlaylistStatus.SAVED)
        {
        loadPlaylist(86400000L);
        }
      }
    }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
    super.onRestoreInstanceState(savedInstanceState);
    }

  @Override
  protected void onResume()
    {
    super.onResume();
    }

  /**
   * Marks that the framework asked to keep a non-configuration instance.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

  /**
   * Writes the keys that onCreate reads back, so an open info dialog, a pending fetch, the title
   * and a pending ringtone request survive recreation.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState)
    {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null)
      {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
      }
    // The spelling of this key must match the one onCreate reads.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
      {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
        {
        // The offset is captured only while the info dialog is shown, and the restore in onCreate
        // defaults to 0.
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
    outState.putInt("PendingRequestCode", pendingRequestCode);
    outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

  /**
   * Binds the playback and cache services once, registers the four receivers if absent, and
   * refreshes the seek bar. onStop undoes each step.
   */
  @Override
  protected void onStart()
    {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The cache bind sits inside the same guard, so it is requested only together with a new
    // playback bind.
    if (!serviceBound && !serviceBinding)
      {
      serviceBinding = true;
      Intent intent = new Intent("com.melvivan.musikpilihan.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
      bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, so a later start registers a fresh one.
    if (audioServiceReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
      filter.addAction("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED");
      filter.addAction("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED");
      filter.addAction("com.melvivan.musikpilihan.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        {
        registerReceiver(audioServiceReceiver, filter);
        }
      }
    if (setRingtoneReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        {
        registerReceiver(setRingtoneReceiver, filter);
        }
      }
    if (playlistManagerReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        {
        registerReceiver(playlistManagerReceiver, filter);
        }
      }
    if (audioCacheServiceReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null)
        {
        registerReceiver(audioCacheServiceReceiver, filter);
        }
      }
    // Runs before the services connect, so on a fresh start the seek bar is disabled until the
    // connection callback calls it again.
    updateSeekBar();
    }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * task, unbinds, unregisters the receivers and drops cached views. Dropping trackTitleView makes
   * the next updateSeekBar take the title from the service.
   */
  @Override
  protected void onStop()
    {
    super.onStop();
    if (playlistExpandable && !Audio271466_PlaylistManager.isSavingOrExpanding(this))
      {
      savePlaylist();
      }
    if (cacheStatusTask != null)
      {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
      }
    // Unbinds even when the bind is still in flight, then clears both flags so onStart binds
    // again.
    if (serviceBound || serviceBinding)
      {
      unbindService(playServiceConnection);
      serviceBound = false;
      serviceBinding = false;
      }
    if (cacheServiceBound)
      {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      }
    if (audioServiceReceiver != null)
      {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
      }
    if (setRingtoneReceiver != null)
      {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
      }
    if (playlistManagerReceiver != null)
      {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
      }
    if (audioCacheServiceReceiver != null)
      {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
      }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
    }

  /**
   * The swatch colour, when not -1, becomes the controls' background, and the text colour is
   * passed on to applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor,final int textColor)
    {
    if (swatchColor != -1)
      {
      toolbarSwatchColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        {
        controls.setBackgroundColor(toolbarSwatchColor);
        }
      }
    applyThemeColors(textColor);
    }

  @Override
  protected void onUserLeaveHint()
    {
    }

  /**
   * Supplies the layout the superclass sets as content view.
   */
  @Override
  protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(final Context context,final Intent intent)
      {
      String action = intent.getAction();
      if (!"com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        "com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action);
        }
      }
    }

  /**
   * Takes the playlist manager's answers. A loaded or expanded list replaces the screen's list,
   * gets the stored modes and is reconciled with the service. A missing saved list triggers an
   * expansion, and an expansion error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(final Context context,final Intent intent)
      {
      boolean handToService = true;
      String action = intent.getAction();
      if ("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        // Decided against the old list, before it is replaced. The service gets the new list
        // directly only when it exists and holds no list or one matching ours; audioService is
        // never used here when it is null.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
          {
          handToService = false;
          }
        Playlist.RepeatMode readRepeatMode = getRepeatMode();
        Playlist.ShuffleMode readShuffleMode = getShuffleMode();
        // The manager passes the list through its static slot rather than in the intent.
        Playlist loadedPlaylist = Audio271466_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
          {
          playlist = loadedPlaylist;
          playlist.repeatMode = readRepeatMode;
          playlist.shuffleMode = readShuffleMode;
          // syncServicePlaylist runs before the list is shown, so the list the adapter gets
          // already carries the service's current track and state.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // The loaded list is written back at once, so the saved file holds it with the stored
          // modes.
          savePlaylist();
          if (handToService)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            }
          updateSeekBar();
          // A paused service on the newly loaded list blinks at once, as on connect.
          if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused)
            {
            startBlinking();
            }
          }
        }
      else if ("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        // With no usable saved list, the list is rebuilt from resources and saved by the manager.
        expandPlaylist();
        }
      else if ("com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        // Same hand-over rule as for a loaded list; the expansion was already saved by the
        // manager, so no save follows.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
          {
          handToService = false;
          }
        Playlist.RepeatMode readRepeatMode = getRepeatMode();
        Playlist.ShuffleMode readShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio271466_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
          {
          playlist = loadedPlaylist;
          playlist.repeatMode = readRepeatMode;
          playlist.shuffleMode = readShuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (handToService)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            }
          }
        hideRefreshAction();
        }
      else if (!"com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.melvivan.musikpilihan.Audio271466.PlaylistManager.broadcast.ERROR".equals(action))
        {
        // Only ERROR_EXPANDING ends the refresh progress; a missing status is ignored, and an
        // unknown one makes valueOf throw.
        String status = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
        if (status != null)
          {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
            {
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

  /**
   * Registered for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts. An index of -1
   * (no list, or a uri not in the list) plays nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(final Context context,final Intent intent)
      {
      // Download and play: a track of this list that the cache service announces with AUTOPLAY
      // plays as the long-press Play entry plays it.
      int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
      if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0)
        {
        playTrackAt(index);
        }
      }
    }

  /**
   * Mirrors the playback service's broadcasts in the controls. Broadcasts are ignored unless this
   * screen's list is the one the service holds, so another list's playback cannot change this
   * screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(final Context context,final Intent intent)
      {
      String action = intent.getAction();
      if (isPlaylistActive())
        {
        if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action))
          {
          String stateName = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
          AudioService.PlaybackState state;
          // An unknown or missing state name throws, and the broadcast is dropped.
          try
            {
            state = AudioService.PlaybackState.valueOf(stateName);
            }
          catch (RuntimeException e)
            {
            return;
            }
          switch (state)
            {
            // Preparing shows the pause button in advance, resets the position and takes the
            // now-playing title.
            case Preparing:
              if (audioService != null)
                {
                setTrackTitle(audioService.getNowPlayingText());
                }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null)
                {
                seekBar.setProgress(0);
                }
              setCurrentTimeText("0:00");
              break;

            // Stopped resets the seek bar and shows play; the title is blanked unless it already
            // shows the no_track placeholder.
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                setTrackTitle("");
                }
              break;

            // Playing refreshes the whole seek bar, which restarts the progress poll.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            // Paused shows play and starts the blink; the poll ends on its own because the service
            // is no longer playing.
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;

            default:
              break;
            }
          // Every state change redraws the rows, since each row may show the playback state of its
          // track.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            {
            adapter.notifyDataSetChanged();
            }
          }
        else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action))
          {
          // Seeks reported by the service move the bar and label; a missing extra counts as
          // position 0.
          if (seekBar != null)
            {
            int position = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
            }
          }
        else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
          // An empty text shows the no_track placeholder. A real text arriving while the service
          // is stopped blanks the title instead, unless it already shows the placeholder.
          String text = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
          if (text != null && text.length() != 0)
            {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
              text = "";
              }
            }
          else
            {
            text = getString(R.string.no_track);
            }
          setTrackTitle(text);
          }
        else if (!"com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)
            && "com.melvivan.musikpilihan.broadcast.ERROR".equals(action))
          {
          // The service's error message replaces the title; a missing message leaves the title as
          // it was.
          String message = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
          if (message != null)
            {
            setTrackTitle(message);
            }
          }
        }
      }
    }

  // Reconciles the cache states of the playlist's tracks with the files on disk and the player's state.
  final class CacheStatusTask extends AsyncTask
    {
    /**
     * The screen whose list and services the task reads; the cache connection sets it before
     * execute.
     */
    Audio271466 activity;

    /**
     * Walks the list in the background and brings the cache records in line: entries marked
     * downloaded lose the mark when storage is unreadable or the file is gone, queued entries
     * resume when storage is writable, and the service's current track gets PLAYING, STREAMING or
     * PAUSED. It returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(final Object[] params)
      {
      boolean changed;
      // The list and service are read once, so a replacement during the walk does not switch lists
      // halfway.
      final Playlist playlist = activity.playlist;
      final AudioService audioService = activity.audioService;
      if (playlist != null && activity.audioCacheService != null)
        {
        boolean storageReadable = ExternalStorage.isReadable();
        boolean storageWritable = ExternalStorage.isWritable();
        if (audioService != null)
          {
          boolean active = playlist.matches(audioService.getPlaylist());
          // AudioItem.empty() stands in when the list is inactive, so no row counts as current.
          AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
            {
            AudioItem track = playlist.getItem(i);
            if (track != null)
              {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(current);
              if (activity.audioCacheService.containsItem(uri))
                {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // For example, a track marked downloaded whose file was removed from storage is
                // marked not downloaded.
                if (cacheItem.downloaded && !(storageReadable && activity.isCachedFileAvailable(uri)))
                  {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                  }
                CacheItem.CacheState state = cacheItem.state;
                if (storageWritable && state == CacheItem.CacheState.QUEUED)
                  {
                  if (track.isCacheable() && !track.type.isLive())
                    {
                    activity.audioCacheService.downloadFile(track.uri, false, false);
                    }
                  }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!active || !isCurrent))
                  {
                  // A track still marked PLAYING or STREAMING that is no longer the active current
                  // track is set to STOPPED.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                  }
                }
              // Runs for the current track even when it has no cache record yet; a stopped service
              // changes nothing.
              if (active && isCurrent)
                {
                if (audioService.isPlaying())
                  {
                  if (audioService.isStreaming())
                    {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                    }
                  else
                    {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                    }
                  }
                else if (audioService.isPaused())
                  {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                  }
                }
              }
            }
          }
        else
          {
          // Without a bound playback service only the downloaded marks are checked, and playback
          // states stay as they are.
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
            {
            AudioItem track = playlist.getItem(i);
            if (track != null)
              {
              String uri = track.uri;
              if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getItem(uri).downloaded
                  && !(storageReadable && activity.isCachedFileAvailable(uri)))
                {
                activity.audioCacheService.setDownloaded(uri, false);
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
    protected final void onCancelled()
      {
      }

    /**
     * Redraws the rows only when the walk changed something and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(final Object result)
      {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.recyclerView != null)
        {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          {
          adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
