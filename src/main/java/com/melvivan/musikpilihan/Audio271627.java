/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through play,
 * pause, previous, next, seek, shuffle and repeat controls. onStart binds the player and cache
 * services and registers four broadcast receivers, and onStop unbinds and unregisters them, so
 * service callbacks and broadcasts reach the screen only between those calls. The playlist is
 * either built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio271627_PlaylistManager, whose broadcasts replace the playlist field and hand the new list
 * to the service. Long-press menu entries carry the track index as item id and the action as group
 * id, and lead to setting a system sound after permission checks, sharing, caching, and a track
 * info dialog filled by background metadata tasks. Shuffle and repeat choices persist in a shared
 * preferences file and are read back from it each time they are needed.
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

public class Audio271627 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Ids for managed dialogs shown with showDialog: onCreateDialog builds each one once and
    * onPrepareDialog refills it on every show.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Request codes for the WRITE_EXTERNAL_STORAGE request; ensureStoragePermission and
    * onRequestPermissionsResult map ringtone, notification and alarm codes to the matching
    * RingtoneManager type. RC_SETTINGS is the code for the system write-settings screen, handled
    * in onActivityResult.
    */
   private static final int RC_RINGTONE_PERMISSION = 1;
   private static final int RC_NOTIFICATION_PERMISSION = 2;
   private static final int RC_ALARM_PERMISSION = 3;
   private static final int RC_SETTINGS = 50;

   /**
    * Group ids for the long-press menu. onContextItemSelected switches on the literal numbers 1 to
    * 4 and 6, so a changed constant here needs the matching case changed there; groups 11 to 19
    * are the cache, play, pause, stop, restart and delete entries handled in the same switch.
    */
   private static final int MENU_RINGTONE_GROUP = 1;
   private static final int MENU_NOTIFICATION_GROUP = 2;
   private static final int MENU_ALARM_GROUP = 3;
   private static final int MENU_SHARE_GROUP = 4;
   private static final int MENU_TRACKINFO_GROUP = 6;

   /**
    * 24 × 60 × 60 × 1000 milliseconds, passed to loadPlaylist as the largest age the saved
    * playlist may have; onCreate passes 0 instead while the track info dialog is open or pending.
    */
   private static final long ONE_DAY = 86400000L;

   private static boolean firstLaunch = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * Returns the lowercased type name joined to "_event", giving "audio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return this.getString(R.string.Audio271627_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * layoutManager is used by refreshAdapter to scroll back to the saved first row and by
    * savePreferences to record it.
    */
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Text shown in the track info dialog. onSaveInstanceState stores all of it so that
    * onPrepareDialog can refill the dialog after the activity is recreated, and onCreate uses
    * showingTrackInfo to load the playlist with no age limit.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata is being fetched; it is saved in the instance state, and a non-null value
    * after recreation tells onCreate that the fetch dialog was open.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
    * showTrackInfo and the cancel callbacks clear it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last live item whose status lookup failed; isDifferentFromLastHtml compares
    * against it so that the same URI shows empty info at once instead of fetching again. Declared
    * volatile so a write from a task callback is seen by readers on other threads.
    */
   volatile String lastBadHtml;

   private Playlist playlist;
   private CacheSession cacheSession;

   private MenuItem refreshItem;
   /**
    * Set when the refresh spinner is requested before the options menu exists; onCreateOptionsMenu
    * starts the spinner once refreshItem is found and startRefreshAnimation clears the flag.
    */
   private boolean startProgressWhenReady;

   /**
    * needRefresh decides whether the refresh menu entry is kept, playlistExpandable whether the
    * list comes from the playlist manager, and refreshPending, cleared in onCreate, asks the next
    * service connection or refreshAdapter to start track 0.
    */
   private boolean needRefresh;
   private boolean playlistExpandable;
   private boolean refreshPending;
   private boolean retaining;

   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * One Toast reused by showToast, so a new message replaces the text of the shown one instead of
    * queuing behind it.
    */
   private Toast toast = null;
   private CacheCheckTask cacheCheckTask;
   private AudioService audioService;
   /**
    * serviceStarting is set when bindService is called and serviceBound when the connection
    * arrives; onStop unbinds when either is set, so a bind still waiting for its connection is
    * released too.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private AudioCacheService cacheService;
   private boolean cacheBound;

   /**
    * Starting colours only; applyThemeColors replaces them in onCreate and again when the toolbar
    * swatch is ready.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private int swatchColor;
   /**
    * Request code and track index kept across the permission dialog and the settings screen, both
    * -1 when nothing is pending; they are saved in the instance state because the settings screen
    * can outlive the activity.
    */
   private int pendingRequestCode = -1;
   private int pendingTrack = -1;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   /**
    * Read from PodcastPreferences in onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   /**
    * Alternates on each BlinkTimer tick to flash the current time while paused.
    */
   private boolean blinkOn = false;
   private final Handler handler = new Handler();
   private String statusText;

   int trackInfoScrollY;
   private View trackInfoView;

   private int lastRotation = -1;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId and the share code
    * passes it to AppUtils.getAppName for the fallback message.
    */
   int defaultColor = -1;

   /**
    * Reconciles the screen's playlist with the one the service holds each time the player service
    * connects.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, final IBinder rawBinder)
      {
         // The binder carries a reference to the running service, giving this screen direct calls
         // on it while bound.
         audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
         serviceBound = true;
         refreshPlaybackControls();

         // A paused track of this list restarts the time blink, because the Paused broadcast may
         // have been sent while no receiver was registered.
         if (audioService.getState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying())
         {
            if (blinkHandler != null)
            {
               blinkHandler.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            // A non-empty service list that matches this one replaces the local object so row
            // indices and the current track follow what is playing; an empty or missing service
            // list is given this one. A non-empty list that does not match is left in the service.
            // Auto-play is turned off so handing over a list does not start sound.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0)
            {
               if (playlist.matches(serviceList))
               {
                  playlist = serviceList;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // Deferred start of the first track, requested before the service was connected.
            if (refreshPending)
            {
               playTrackAt(0);
               refreshPending = false;
            }
         }

         // Indicators show the modes stored in preferences, which the service's list may not yet
         // reflect.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService stays set until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Receives player broadcasts; every one is ignored unless the service is playing this screen's
    * list, so playback from another list never moves these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if (!isCurrentPlaylistPlaying())
         {
            return;
         }

         if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action))
         {
            String newStateName = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");

            // The STATE extra must hold the exact name of a PlaybackState constant; a broadcast
            // with null or an unknown name is ignored.
            AudioService.PlaybackState newState;
            try
            {
               newState = AudioService.PlaybackState.valueOf(newStateName);
            }
            catch (RuntimeException e)
            {
               return;
            }
            switch (newState)
            {
               // Playing rebinds the seek bar and restarts the one-second progress updates through
               // refreshPlaybackControls; the time view is forced visible because stopping the
               // blink can land on its hidden phase.
               case Playing:
               {
                  refreshPlaybackControls();
                  updatePlayPauseButtons(true);
                  if (blinkHandler != null && currentTimeView != null)
                  {
                     blinkHandler.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               // Paused shows the play button and starts flashing the current time.
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  if (blinkHandler != null)
                  {
                     blinkHandler.start();
                  }
                  break;
               }
               // The seek bar reference is nulled in onStop, so it is looked up again before being
               // reset to zero.
               case Stopped:
               {
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) Audio271627.this.findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkHandler != null && currentTimeView != null)
                  {
                     blinkHandler.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // On stop the title is blanked unless it already shows the "no track" text,
                  // which is kept.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               // Preparing shows the new title and the pause button before sound starts, and
               // resets the time to 0:00.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkHandler != null && currentTimeView != null)
                  {
                     blinkHandler.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               default:
                  break;
            }

            // Any state change redraws every row so the playing marker follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position uses the same units as the seek bar maximum, which
               // refreshPlaybackControls sets from getDuration.
               int seekPosition = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormat.format(seekPosition));
            }
         }
         else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows "no track"; a non-empty text that arrives while
            // stopped, with the title already showing something else, blanks the title instead.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.melvivan.musikpilihan.broadcast.ERROR".equals(action))
         {
            // An error message replaces the track title; a broadcast without one changes nothing.
            String errorMessage = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Receives the playlist manager's results and installs the list it produced.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Both conditions are evaluated before playlist is replaced below. Evaluated
            // afterwards, matches would compare the service's list with the loaded list
            // instead of the one the service was given.
            boolean copyToService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            // Modes are read from preferences so the loaded list keeps the user's current shuffle
            // and repeat choice rather than the one stored with it.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio271627_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The field is assigned before this call, so inside syncServicePlaylist playlist
               // and newPlaylist are the same list.
               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The list is written back through the manager right after loading.
               savePlaylist();
               // copyToService was computed against the previous list; when the service held
               // nothing or held that list, it now gets the new one with its start index reset.
               if (copyToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackControls();
               // If this list is paused in the service, the time display starts flashing again.
               if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkHandler != null)
                  {
                     blinkHandler.start();
                  }
               }
            }
         }
         else if ("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved list, so the playlist is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same installation as PLAYLIST_LOADED without a save here, because expandPlaylist
            // asked the manager to save after expanding; the spinner stops whether or not a list
            // arrived.
            boolean copyToService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio271627_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (copyToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAnimation();
         }
         else if ("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must be the exact name of a PlaylistStatus constant; only
            // ERROR_EXPANDING has an effect, stopping the spinner.
            String statusName = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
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

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action))
         {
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
         {
            playTrackAt(index);
         }
      }
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Runs when the cache service connects: loads the cache file, then starts CacheCheckTask, which
    * reads activity.cacheService and so must start only after that field is set.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, final IBinder rawBinder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
         cacheBound = true;
         cacheService.loadCache("Audio271627_cache.dat");
         cacheCheckTask = new CacheCheckTask();
         cacheCheckTask.activity = Audio271627.this;
         cacheCheckTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         // cacheSession is dropped together with the binding.
         cacheSession = null;
         cacheService = null;
      }
   };

   /**
    * Toggles the current-time view on each timer tick while paused; callers that stop the timer
    * set the view visible again because the stop may land on the hidden phase.
    */
   private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Copies the service position to the seek bar and time text, then reposts itself 1000 ms later
    * while the service reports playing, so the loop ends on its own when playback stops and
    * refreshPlaybackControls starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService == null)
         {
            return;
         }
         if (seekBar != null)
         {
            int position = audioService.getPosition();
            // -1 means the service has no position yet; the time text then shows 0:00.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Inflates the player controls, wires their clicks to onClick, restores saved state, then picks
    * where the playlist comes from.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio271627_activity_title);

      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         // With NO_ID the inflated controls keep the ids from their layout, which later
         // findViewById calls rely on; a null result hides the stub.
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(ViewStub.NO_ID);
         View musicControlsView = musicControls.inflate();
         if (musicControlsView == null)
         {
            musicControls.setVisibility(View.GONE);
         }
      }

      // Buttons are cached in fields and each is checked for null so layouts without a given
      // control still work.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Rows do not change the list's size, so the RecyclerView skips re-measuring itself when the
      // adapter changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultColor == -1)
      {
         defaultColor = AppUtils.getAppNameResId(this);
      }

      boolean pendingTrackInfo = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Keys here must match the ones written in onSaveInstanceState, including "LastBad7Html".
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pending item means the fetch dialog was open, which forces the playlist to be
         // loaded with no age limit.
         if (pendingTrackInfoItem != null) pendingTrackInfo = true;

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
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
         pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
      }

      // While the manager is already loading or expanding, no new request is sent and its
      // broadcast delivers the list; otherwise an expandable list is loaded through the manager
      // with a maximum age of 0 when track info is showing or pending and one day otherwise, and a
      // plain list is built here from the four parallel resource arrays.
      refreshPending = false;
      if (!Audio271627_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio271627_track_types, R.array.Audio271627_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            loadPlaylist((showingTrackInfo || pendingTrackInfo) ? 0L : ONE_DAY);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio271627/playlist_754665_591227_271627";
            Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio271627_track_files, R.array.Audio271627_track_titles, R.array.Audio271627_track_descriptions, R.array.Audio271627_track_types);
            tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.ownerClassName = getClass().getName();
            playlist = tracks.build();
            refreshAdapter();
         }
      }
      else
      {
         // On recreation the flags come from the bundle; a fresh start recomputes them, and the
         // spinner shows while an expansion is running.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271627_track_types, R.array.Audio271627_track_files);
            needRefresh = playlistExpandable;
         }
         if (Audio271627_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         // getRotation returns one of the Surface rotation constants; the value is kept in
         // lastRotation.
         lastRotation = display.getRotation();
      }

      // -1 selects the toolbar theme's text colour instead of a swatch colour.
      applyThemeColors(-1);
   }

   /**
    * True only when the service is set, this screen has a list, and that list matches the
    * service's; most controls use it to tell this list's playback from another list's.
    */
   private boolean isCurrentPlaylistPlaying()
   {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Looks the seek bar up again on every call because onStop and recreation drop the reference;
    * when the service plays this list it sets the maximum, position and total time, starts the
    * progress loop while playing and installs the seek listener, otherwise it disables the bar.
    */
   private void refreshPlaybackControls()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isCurrentPlaylistPlaying())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // trackTitleView is null after onStop or playTrackAt, so the title is refreshed
               // from the service only after those.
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
               // A duration of -1 means none is known yet and shows 0:00.
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormat.format(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // A drag seeks only while this list is the one playing; the time text follows
                  // the drag in either case.
                  if (fromUser && audioService != null)
                  {
                     if (isCurrentPlaylistPlaying())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Exactly one of play and pause is visible: pause only when playing is true and the service
    * plays this list, so playback of another list shows play.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean reallyPlaying = playing && isCurrentPlaylistPlaying();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (reallyPlaying)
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
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (reallyPlaying)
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
    * The time, total and title setters each find their view once and keep it; setTrackTitle also
    * records the text in statusText, which is saved and compared with the "no track" text
    * elsewhere.
    */
   private void setCurrentTimeText(String str)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(str);
      }
   }

   private void setTotalTimeText(String str)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(str);
      }
   }

   private void setTrackTitle(String str)
   {
      statusText = str;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(str);
      }
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      playerMode = PodcastPreferences.getPlayerType(this);

      // Both services are bound together, once per start; the serviceStarting flag keeps a second
      // onStart from binding again before the player connection arrives.
      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         Intent intent = new Intent("com.melvivan.musikpilihan.audio.action.START", null, Audio271627.this, AudioService.class);
         // PLAYER_TYPE 0 is also sent by the play button.
         intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;

      // Each receiver is created and registered only when its field is null; onStop unregisters
      // and nulls all four, so every start registers each receiver once.
      if (audioServiceReceiver == null)
      {
         filter = new IntentFilter("com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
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
         filter = new IntentFilter("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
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
         filter = new IntentFilter("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      if (audioCacheServiceReceiver == null)
      {
         filter = new IntentFilter("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (audioCacheServiceReceiver != null)
         {
            registerReceiver(audioCacheServiceReceiver, filter);
         }
      }
      // The service may not be connected yet, in which case this only disables the seek bar until
      // onServiceConnected runs it again.
      refreshPlaybackControls();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Records the scroll position, player state and current track on every pause.
      savePreferences();
      retaining = false;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * After the write-settings screen returns, a granted permission continues to the storage
    * permission step for the pending track; a refusal drops the pending request.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case RC_SETTINGS:
         {
            boolean allow = canWriteSettings();
            if (allow)
            {
               if (pendingRequestCode != -1 && pendingTrack != -1)
               {
                  ensureStoragePermission(pendingRequestCode, pendingTrack);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingTrack = -1;
            }
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The track index comes from pendingTrack, stored before the request was made; the pending
    * values are cleared afterwards whatever the result, including unknown codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case RC_RINGTONE_PERMISSION:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case RC_NOTIFICATION_PERMISSION:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case RC_ALARM_PERMISSION:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingTrack = -1;
   }

   /**
    * Both buttons go to confirmListener, which tells them apart by the which argument; leaving the
    * dialog by back or touching outside goes to cancelListener.
    */
   private void showConfirmDialog(String message, final DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok,
            confirmListener)
         .setNegativeButton(android.R.string.cancel, confirmListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Empty or null messages show nothing.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * -1 takes the primary text colour of the toolbar theme, any other value is used as given; when
    * no toolbar theme resolves and -1 is passed, the old primary colour stays. The secondary
    * colour is the theme's inactive variant of the primary, used for the shuffle and repeat
    * indicators, which the indicator updaters later recolour by mode.
    */
   private void applyThemeColors(int swatchRgb)
   {
      if (swatchRgb == -1)
      {
         int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
         }
      }
      else
      {
         primaryColor = swatchRgb;
      }
      secondaryColor = primaryColor;
      int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         secondaryColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), primaryColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(primaryColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(primaryColor);
      }
   }

   /**
    * -1 means no swatch, so only the text colours are reapplied; a real swatch also colours the
    * controls' background.
    */
   @Override
   protected void onToolbarSwatchReady(int rgb, int titleTextRgb)
   {
      if (rgb != -1)
      {
         swatchColor = rgb;
         LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsView != null)
         {
            musicControlsView.setBackgroundColor(swatchColor);
         }
      }
      applyThemeColors(titleTextRgb);
   }

   /**
    * For managed playlists only: an expanded list is expanded again, and a saved one is reloaded
    * if it is less than a day old.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdBanner.refresh();
         PlaylistStatus status = Audio271627_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(ONE_DAY);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set here and cleared again in onPause.
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // The list is saved on stop unless the manager is already saving or expanding it.
      if (playlistExpandable && !Audio271627_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheCheckTask != null)
      {
         // Cancelling interrupts the background check; its loop also stops at the next item once
         // isCancelled turns true.
         cacheCheckTask.cancel(true);
         cacheCheckTask = null;
      }

      if (serviceBound || serviceStarting)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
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
      // View references are dropped so the next refreshPlaybackControls or setTrackTitle finds
      // current views after recreation.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);

      if (pendingTrackInfoItem != null)
      {
         state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      state.putString("LastBad7Html", lastBadHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset of the track info text is captured only while that dialog is showing and
      // its view exists.
      if (showingTrackInfo && trackInfoView != null)
      {
         final View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefresh);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);

      state.putString("StatusText", statusText);
      state.putInt("PendingRequestCode", pendingRequestCode);
      state.putInt("PendingTrack", pendingTrack);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is pinned to the toolbar with its own icon when visible and removed from the menu
      // otherwise.
      if (shareVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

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

      // refreshItem is kept only when refresh is offered; a spinner requested before the menu
      // existed starts now.
      if (needRefresh)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The checked entry in each submenu reflects the mode stored in preferences; repeat modes
      // other than ONE_TRACK and ALL_TRACKS fall through to the OFF entry.
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null)
      {
         SubMenu subMenu = shuffleMode.getSubMenu();
         if (subMenu != null)
         {
            MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null)
      {
         SubMenu subMenu = repeatMode.getSubMenu();
         if (subMenu != null)
         {
            int itemId;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem item = subMenu.findItem(itemId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         // handled stays false for the shuffle entries, so the item is passed on to super as well.
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         // Repeat entries act only once a playlist exists; without one they also pass to super.
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {

               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before expansion replaces the list.
            savePreferences();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, Audio271627.this, audioService.getClass()));
            }
            handled = true;
            break;
         }
         // Builds the share text from the service's current track: the listening_to text with its
         // title, then a space and the URI when the item is remote. Without a service track it
         // uses the playlist's current item, and an empty result falls back to the app name.
         case R.id.share:
         {
            String messageText = "";

            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  messageText = getString(R.string.listening_to, title);
               }

               AudioItem metaItem = audioService.getCurrentItem();
               if (metaItem != null && metaItem.isRemote())
               {
                  if (messageText.length() > 0)
                  {
                     messageText += " ";
                  }
                  messageText += metaItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
            {
               AudioItem item2 = playlist.getCurrentItem();
               messageText = getNowPlayingText(item2);
            }

            if (messageText.length() == 0)
            {
               messageText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
            handled = true;
            break;
         }
      }

      return handled || super.onOptionsItemSelected(item);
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
      // Delegates to the shared ParentChecker with the "material" argument.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      final int itemId = item.getItemId();

      // -1 entries are not track entries and go to the base class.
      if (itemId == -1)
      {
         return super.onContextItemSelected(item);
      }

      // The item id carries the track index set in onCreateItemContextMenu, and the group id
      // picks the action. Groups 1 to 4 and 6 equal the MENU_*_GROUP constants.
      switch (item.getGroupId())
      {
         // Entries for ringtone, notification and alarm check the write-settings permission first;
         // when missing, the settings screen is requested and the storage step follows in
         // onActivityResult. Example: long-pressing track 5 and choosing notification arrives as
         // group 2, id 5, and calls ensureStoragePermission with code 2 and index 5.
         case 1:
         {
            if (ringtoneEnabled)
            {
               boolean permission = canWriteSettings();
               if (permission)
               {
                  ensureStoragePermission(RC_RINGTONE_PERMISSION, itemId);
               }
               else
               {
                  requestSettingsPermission(RC_RINGTONE_PERMISSION, itemId);
               }
            }
            break;
         }

         case 2:
         {
            if (notificationEnabled)
            {
               boolean permission = canWriteSettings();
               if (permission)
               {
                  ensureStoragePermission(RC_NOTIFICATION_PERMISSION, itemId);
               }
               else
               {
                  requestSettingsPermission(RC_NOTIFICATION_PERMISSION, itemId);
               }
            }
            break;
         }

         case 3:
         {
            if (alarmEnabled)
            {
               boolean permission = canWriteSettings();
               if (permission)
               {
                  ensureStoragePermission(RC_ALARM_PERMISSION, itemId);
               }
               else
               {
                  requestSettingsPermission(RC_ALARM_PERMISSION, itemId);
               }
            }
            break;
         }

         case 4:
         {
            if (shareEnabled)
            {
               Intent intent = null;

               // Shares the long-pressed track's text, not the playing one; a missing list or item
               // shows an error toast instead.
               if (playlist != null)
               {
                  AudioItem item2 = playlist.getItem(itemId);
                  if (item2 != null)
                  {
                     String messageText = getNowPlayingText(item2);
                     if (messageText.length() == 0)
                     {
                        messageText = getString(R.string.listening_to, AppUtils.getAppName(Audio271627.this, defaultColor));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                  }
                  else
                  {
                     Toast.makeText(Audio271627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(Audio271627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;
         }

         // Download and play; non-cacheable and live items are skipped. Group 11 passes true where
         // group 12 passes false, matching the AUTOPLAY extra each sends when the cache service is
         // not bound; AudioCacheServiceReceiver plays the track when a broadcast carries AUTOPLAY.
         case 11:
         {
            if (playlist != null)
            {
               AudioItem item2 = playlist.getItem(itemId);
               if (item2 != null)
               {
                  if (!item2.isCacheable() || item2.type.isLive())
                  {
                     break;
                  }
                  if (cacheService != null)
                  {
                     cacheService.downloadFile(item2.uri, false, true);
                  }
                  else
                  {
                     Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item2.uri);
                     intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }

         case 12:
         {
            if (playlist != null)
            {
               AudioItem item2 = playlist.getItem(itemId);
               if (item2 != null)
               {
                  if (!item2.isCacheable() || item2.type.isLive())
                  {
                     break;
                  }
                  if (cacheService != null)
                  {
                     cacheService.downloadFile(item2.uri, false, false);
                  }
                  else
                  {
                     Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item2.uri);
                     intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         }

         // Cancelling a download needs the bound cache service; without it nothing happens.
         case 13:
         {
            if (playlist != null && cacheService != null)
            {
               AudioItem item2 = playlist.getItem(itemId);
               if (item2 != null)
               {
                  cacheService.cancelDownload(item2.uri);
               }
            }
            break;
         }

         case 6:
         {
            // Live or not, the item is stored and the progress dialog shown; onPrepareDialog picks
            // the fetch by item type.
            if (playlist != null)
            {
               AudioItem item4 = playlist.getItem(itemId);
               if (item4 != null)
               {
                  if (item4.type.isLive())
                  {
                     pendingTrackInfoItem = item4;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                  else
                  {
                     pendingTrackInfoItem = item4;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            }
            break;
         }

         // Groups 14 and 15 both start the long-pressed track.
         case 14:
         {
            playTrackAt(itemId);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }

         case 15:
         {
            playTrackAt(itemId);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }

         // Pause and stop act only when the long-pressed row is the current track of the list the
         // service is playing.
         case 16:
         {
            if (audioService != null && playlist != null)
            {
               Playlist tempList = audioService.getPlaylist();
               boolean isCurrentPlaylist = playlist.matches(tempList);
               boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
               if (isCurrentTrack)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, Audio271627.this, audioService.getClass()));
               }
            }
            break;
         }

         case 17:
         {
            if (audioService != null && playlist != null)
            {
               Playlist otherList = audioService.getPlaylist();
               boolean isCurrentPlaylist = playlist.matches(otherList);
               boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
               if (isCurrentTrack)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, Audio271627.this, audioService.getClass()));
               }
            }
            break;
         }

         // Restart resets the track to zero: the service seeks only when this row is the current
         // track, and the cache's saved progress is reset whenever the cache service is bound;
         // rows are redrawn when either happened.
         case 18:
         {
            if (audioService != null && playlist != null)
            {
               Playlist tempList = audioService.getPlaylist();
               boolean isCurrentPlaylist = playlist.matches(tempList);
               boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
               boolean needUpdate = false;
               if (isCurrentTrack)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(itemId), 0);
                  }
                  needUpdate = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setProgress(playlist.getUri(itemId), 0);
                  needUpdate = true;
               }
               if (needUpdate)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         case 19:
         {
            if (playlist != null)
            {
               AudioItem item4 = playlist.getItem(itemId);
               if (item4 != null)
               {
                  // Delete goes to the bound cache service directly, or as a DELETE intent when it
                  // is not bound.
                  if (cacheService != null)
                  {
                     cacheService.deleteItem(item4.uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.melvivan.musikpilihan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", item4.uri);
                     startService(intent);
                  }
               }
            }
            break;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }
      // Every matched group reports the item handled, even when a missing list or service meant
      // nothing was done.
      return true;
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0)
      {
         playTrackAt(position);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Marks the track current, then reads it through the adapter; only when the adapter has an item
    * and the service is set does it hand over this list and send a play intent with the index. If
    * the connection has been lost it binds again with the same intent; otherwise the controls are
    * refreshed at once.
    */
   private void playTrackAt(int listIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(listIndex);
      }
      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
         item = (AudioItem) adapter.getItem(listIndex);
      }
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio271627.this, audioService.getClass());
            intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Cleared so refreshPlaybackControls writes the new track's title.
            trackTitleView = null;
            if (!serviceBound)
            {
               serviceStarting = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               refreshPlaybackControls();
            }
         }
      }
   }

   /**
    * An index outside the list gives an empty menu. Every entry uses the track index as its item
    * id, and the ringtone entry appears only on devices with a phone type.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      if (playlist == null || !playlist.isValidIndex(index))
      {
         return;
      }

      final AudioItem item = playlist.getItem(index);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(MENU_TRACKINFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService())
      {
         menu.add(MENU_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
         menu.add(MENU_NOTIFICATION_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
         menu.add(MENU_ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
         menu.add(MENU_SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
      }
      // Groups 11 to 19 cache a track that is cacheable and not live.
      if (item != null && item.isCacheable() && !item.type.isLive())
      {
         boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index);
         // current is true only when the service is set, so calling isPaused is reached only with
         // a service present.
         addCacheEntries(menu, index, item.uri, cacheService, current, current && audioService.isPaused());
      }
   }

   /**
    * Runs on every showDialog call, so the managed dialogs are refilled from the fields each time
    * they open.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // Each section shows heading, rule and text when its field is non-empty and hides all
            // three otherwise; the title falls back to the "no title" text.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     textView.setText(trackInfoTitle);
                  }
                  else
                  {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // Restoring the scroll is posted to the view's queue so it runs after the new
                     // text has been laid out.
                     final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scroll != null)
                     {
                        scroll.post(new Runnable()
                        {
                           public void run()
                           {
                              scroll.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
         case DIALOG_GETTING_TRACK_INFO:
         {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
               // Live items fetch status info unless their URI failed last time, in which case
               // empty info is shown at once; non-live items fetch from a remote URI or from an
               // asset, and their listeners show the item without status info whatever the result.
               if (item.type.isLive())
               {
                  if (isDifferentFromLastHtml(item.uri))
                  {
                     pendingTrackInfoItem = item;
                     MetadataTask.Listener callback = new MetadataTask.Listener()
                     {
                        public final void onError(final String html, final int code)
                        {
                           // A failed lookup records the URI so the next request for it skips the
                           // fetch.
                           lastBadHtml = item.uri;
                           showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        public final void onTrackInfoCancelled()
                        {
                           trackInfoTask = null;
                           pendingTrackInfoItem = null;
                        }

                        public final void onShoutcastInfo(final ShoutcastInfo info)
                        {
                           // A null info (the status page was not read) marks the URI as failed.
                           // Any info read counts as success.
                           if (info == null)
                           {
                              lastBadHtml = item.uri;
                              showTrackInfo(item, ShoutcastInfo.empty());
                              return;
                           }
                           lastBadHtml = null;

                           ShoutcastInfo shoutcastInfo = info;

                           showTrackInfo(item, shoutcastInfo);
                        }
                     };
                     MetadataTask metadataTask = new MetadataTask(callback);
                     trackInfoTask = metadataTask;
                     metadataTask.execute(new String[]{item.uri});
                  }
                  else
                  {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingTrackInfoItem = item;
                  MetadataTask.Listener callback = new MetadataTask.Listener()
                  {
                     public final void onTrackInfoCancelled()
                     {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                     }

                     public final void onError(final String html, final int code)
                     {
                        showTrackInfo(item, null);
                     }

                     public final void onShoutcastInfo(final ShoutcastInfo info)
                     {
                        showTrackInfo(item, null);
                     }
                  };

                  if (!item.isAsset())
                  {
                     RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                     trackInfoTask = remoteTask;
                     remoteTask.execute(new String[]{item.uri});
                  }
                  else
                  {
                     AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                     trackInfoTask = assetTask;
                     try
                     {
                        String from = item.uri;
                        // Asset paths are prefixed with the playlist folder when one is set; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                        {
                           from = folder + "/" + from;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(from)});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              public void run()
                              {
                                 showTrackInfo(item, null);
                              }
                           });
                        }
                     }
                  }
               }
            }
            else
            {
               // With no pending item the progress dialog is removed from a posted runnable, after
               // showDialog has finished showing it.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * The intent carries only the file name; the list itself goes through the manager's static
    * current playlist, which must be set before the service starts.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.SAVE", null, Audio271627.this, Audio271627_PlaylistManager.class);
      intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271627_playlist.json");
      Audio271627_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Hands the given playlist to the service, keeping the service's current track position when it plays the same list.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            Playlist.sync();
            // When the service holds a different object that matches the new list, the playing
            // track's position is carried over: the service's own index if its item there is the
            // one playing, otherwise the playing item's position in the new list, found by item
            // and then by URI. Example: service index 3 holding another item, playing track found
            // at 5, so the new list's current index becomes 5.
            if (!serviceList.sameAs(playlist))
            {
               if (!serviceList.matches(newPlaylist))
               {
                  return;
               }
               int position = serviceList.getCurrentIndex();
               if (position == RecyclerView.NO_POSITION || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem()))
               {
                  AudioItem nowPlayingTrack = audioService.getCurrentItem();
                  if (nowPlayingTrack != null)
                  {
                     position = newPlaylist.indexOf(nowPlayingTrack);
                     if (position == RecyclerView.NO_POSITION)
                     {
                        position = newPlaylist.indexOf(nowPlayingTrack.uri);
                     }
                  }
                  else
                  {
                     position = RecyclerView.NO_POSITION;
                  }
               }
               if (newPlaylist.isValidIndex(position))
               {
                  newPlaylist.setCurrentIndex(position);
               }
            }
            // The new list records the service's playback state, which savePreferences later
            // stores.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private void refreshAdapter()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            // The adapter is created once and afterwards only given the new list, keeping its
            // scroll state.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271627));
         }
         else
         {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
         if (sharedPrefs != null)
         {
            // Scrolls to the row savePreferences recorded, row 0 when nothing was saved.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (refreshPending && playlist != null && audioService != null)
         {
            boolean copyToService = playlist.matches(audioService.getPlaylist());
            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // list; a paused track of this list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !copyToService))
            {
               playTrackAt(0);
            }
            refreshPending = false;
         }
      }
   }

   /**
    * Before the menu exists there is no item to expand, so the request is recorded for
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      // Clearing these first leaves the progress dialog's cancel listener nothing to cancel.
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (handler != null)
      {
         // Posted to the handler created with the activity, so dialog work runs on the main thread
         // whichever thread called back.
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // Status info is used only when present and not the ShoutcastInfo.empty() instance.
               // Example: item "Radio One" with song "Song A" gives a title of "Radio One", two
               // line separators, then "Song A"; a non-zero status shows the online text.
               if (info != null && info != ShoutcastInfo.empty())
               {
                  final String ls = System.getProperty("line.separator");

                  if (info.getSongTitle().length() > 0)
                  {
                     trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  String onOff = "";
                  if (info.status != 0)
                  {
                     onOff = getString(R.string.metadata_status_online);
                  }
                  else
                  {
                     onOff = getString(R.string.metadata_status_offline);
                  }
                  trackInfoShoutcast =
                     onOff + ls +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
                        getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are always blanked, so those sections are hidden in the
               // dialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
            }
         });
      }
   }

   /**
    * A null URI counts as not different, so it shows empty info without a fetch.
    */
   private boolean isDifferentFromLastHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Sends the manager a template list holding the id and current modes, plus the four resource
    * array ids; the manager saves to the same file after expanding, and the spinner runs until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271627_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio271627/playlist_754665_591227_271627";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio271627_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271627_track_files);
      expandIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271627_track_titles);
      expandIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271627_track_descriptions);
      expandIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271627_track_types);
      expandIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271627_playlist.json");
      expandIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      startRefreshAnimation();
   }

   /**
    * Asks the manager for the saved list no older than the given age; the receiver answers
    * PLAYLIST_NOT_LOADED by expanding from resources.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent loadIntent = new Intent("com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.LOAD", null, Audio271627.this, Audio271627_PlaylistManager.class);
      loadIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", "Audio271627_playlist.json");
      loadIntent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf never returns null, so the
    * fallbacks to the list, the service and SEQUENTIAL are used only when getSharedPreferences
    * returns null. A stored name that is not a constant makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences sharedPrefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         String shuffleModeName = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
    * Same lookup as getShuffleMode with REPEAT_MODE and default OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences sharedPrefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         String repeatModeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(repeatModeName);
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
    * Stores the first fully visible row, 0 when none is, plus the list's player state and current
    * index, in the activity's own preferences, not the shared file used for the modes; commit
    * writes them before returning.
    */
   private void savePreferences()
   {
      if (layoutManager == null)
      {
         return;
      }
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
      {
         listIndex = 0;
      }
      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", listIndex);
            if (playlist != null)
            {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         // SHUFFLE keeps the drawable and switches to the primary colour; any other mode restores
         // the shuffle icon and dims it.
         switch (mode)
         {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         // ONE_TRACK uses its own icon; OFF and unknown modes are dimmed with the secondary
         // colour, the active modes drawn in the primary colour.
         switch (mode)
         {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Shuffles this list, then the service's list unless hasSameTracks reports it holds this list's
    * tracks; with no local list the service's list is always shuffled. The mode is stored for
    * getShuffleMode, and a null or empty message shows no toast, as the menu calls do.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist otherList = null;
      if (audioService != null)
      {
         otherList = audioService.getPlaylist();
      }
      if (otherList != null)
      {
         otherList.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !otherList.hasSameTracks(playlist) : true))
         {
            otherList.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences sharedPrefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   /**
    * The repeat mode is given to the service, the local list and preferences, so the next
    * getRepeatMode reads the new value.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences sharedPrefs = getSharedPreferences("com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      Intent intent;
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
         // Play hands over this list and starts its current track, or track 0 when there is no
         // list.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent = new Intent(audioService.getPlayAction(), null, Audio271627.this, audioService.getClass());
            intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (viewId == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, Audio271627.this, audioService.getClass()));
         }
      }
      else if (viewId == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, Audio271627.this, audioService.getClass()));
         }
      }
      else if (viewId == R.id.prev)
      {
         // With this list playing, previous and next go to the service; otherwise they only move
         // the list's current index and redraw the rows, without starting sound.
         if (isCurrentPlaylistPlaying())
         {
            startService(new Intent(audioService.getPreviousAction(), null, Audio271627.this, audioService.getClass()));
         }
         else
         {
            if (playlist != null)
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
               Toast.makeText(Audio271627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (viewId == R.id.next)
      {
         if (isCurrentPlaylistPlaying())
         {
            startService(new Intent(audioService.getNextAction(), null, Audio271627.this, audioService.getClass()));
         }
         else
         {
            if (playlist != null)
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
               Toast.makeText(Audio271627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (viewId == R.id.indicator_repeat)
      {
         Playlist.RepeatMode mode = getRepeatMode();
         // Each click cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for the
         // new mode.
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

   /**
    * Needs mounted external storage and a valid index; live streams are refused, and a ringtone is
    * refused on devices without phone service. Otherwise the item, the playlist folder and the
    * sound type are handed to SetRingtoneService.
    */
   private void setAsSound(int listIndex, int ringtoneType)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem selectedTrack = null;
            if (playlist.isValidIndex(listIndex))
            {
               selectedTrack = playlist.getItem(listIndex);
            }
            if (selectedTrack != null)
            {
               if (selectedTrack.type.isLive())
               {
                  String typeName = getSoundTypeName(ringtoneType);
                  Toast.makeText(Audio271627.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
               }
               else
               {
                  boolean onPhoneNetwork = hasPhoneService();
                  if (!onPhoneNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(Audio271627.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     return;
                  }
                  Intent intent;
                  intent = new Intent(Audio271627.this, SetRingtoneService.class);
                  intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                  intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(Audio271627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(Audio271627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String typeName = getSoundTypeName(ringtoneType);
         Toast.makeText(Audio271627.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the ringtone, notification and alarm types reach this from the shown callers; any other
    * type throws IllegalArgumentException.
    */
   private String getSoundTypeName(int ringtoneType)
   {
      String typeName;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return typeName;
   }

   /**
    * The pending code and track are stored first because the dialog and the permission result read
    * them later. With permission already granted, the sound is set at once and the pending values
    * cleared; otherwise the system request follows, after an explanation dialog when the platform
    * asks for one.
    */
   private void ensureStoragePermission(final int requestCode, final int listIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrack = listIndex;
      if (ContextCompat.checkSelfPermission(Audio271627.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(Audio271627.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio271627.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingTrack = -1;
               }
            });
         }
         else
         {
            ActivityCompat.requestPermissions(Audio271627.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         switch (requestCode)
         {
            case RC_RINGTONE_PERMISSION:
               setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case RC_NOTIFICATION_PERMISSION:
               setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case RC_ALARM_PERMISSION:
               setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingTrack = -1;
      }
   }

   /**
    * The positive button opens the system write-settings screen for this package, and
    * onActivityResult continues under RC_SETTINGS; any other button or a cancel drops the request.
    */
   private void requestSettingsPermission(final int requestCode, final int listIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrack = listIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
                  startActivityForResult(intent, RC_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrack = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingTrack = -1;
         }
      });
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(Audio271627.this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(Audio271627.this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(final DialogInterface d, final int which)
                  {
                     // OK and cancel both clear showingTrackInfo so saved state stops reporting
                     // the dialog as open.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface d)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog2)
               {
                  // Cancelling stops the fetch and removes the dialog so the next request builds a
                  // fresh one; with no task running, the cancel changes nothing here.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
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
    * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
    * returns false.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Before API 23 no write-settings grant exists, so permission is assumed.
    */
   private boolean canWriteSettings()
   {
      boolean permission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         permission = Settings.System.canWrite(Audio271627.this);
      }
      return permission;
   }

   /**
    * Builds "title (artist, album, year)" using only the non-empty parts, then appends a space and
    * the URI for remote items. Example: title "Song", artist "A", no album, year "1999" gives
    * "Song (A, 1999)". Without a title the URI alone is used, or an empty string; the result is
    * always wrapped in the listening_to text.
    */
   private String getNowPlayingText(AudioItem item)
   {
      String ringtoneText = "";
      if (item != null)
      {
         ringtoneText = item.title;
         if (ringtoneText != null && ringtoneText.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
               ringtoneText += " (";
               if (hasArtist)
               {
                  ringtoneText += artist;
                  if (hasAlbum)
                  {
                     ringtoneText += ", " + album;
                  }
                  if (hasYear)
                  {
                     ringtoneText += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  ringtoneText += album;
                  if (hasYear)
                  {
                     ringtoneText += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  ringtoneText += year;
               }
               ringtoneText += ")";
            }
            if (item.isRemote())
            {
               if (ringtoneText.length() > 0)
               {
                  ringtoneText += " ";
               }
               ringtoneText += item.uri;
            }
         }
         else
         {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               ringtoneText = item.uri;
            }
            else
            {
               ringtoneText = "";
            }
         }
      }
      return getString(R.string.listening_to, ringtoneText);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Cancels any metadata fetch and drops the service reference so late callbacks find nothing
      // to act on.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      if (blinkHandler != null)
      {
         blinkHandler.stop();
      }
   }

   /**
    * Background check run after the cache service connects: walks the playlist, clears the
    * downloaded flag for missing files, starts queued downloads, and brings playing and streaming
    * states in line with the service. It reads the activity's fields directly and returns whether
    * any record changed.
    */
   final class CacheCheckTask extends AsyncTask<Void, Void, Boolean>
   {
      Audio271627 activity;

      @Override
      protected final Boolean doInBackground(Void... params)
      {
         final Playlist playlist = activity.playlist;
         final AudioService audioService = activity.audioService;
         boolean statusChanged;
         if (playlist != null && activity.cacheService != null)
         {
            // Readable storage is needed to trust a downloaded file, writable storage to start
            // queued downloads.
            boolean storeCache = ExternalStorage.isReadable();
            boolean autoCache = ExternalStorage.isWritable();
            if (audioService != null)
            {
               boolean currentListPlaying = playlist.matches(audioService.getPlaylist());
               // When another list is playing, an empty item stands in for the playing one so no
               // row matches it.
               AudioItem nowPlayingItem = currentListPlaying ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               statusChanged = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String cacheId = item.uri;
                     boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                     if (activity.cacheService.containsItem(cacheId))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(cacheId);
                        if (cacheItem.downloaded)
                        {
                           // The downloaded flag is cleared when the file is missing or
                           // storage cannot be read.
                           boolean fileExists = storeCache && activity.cacheService != null && cacheId != null && cacheId.length() > 0 && new File(activity.cacheService.getLocalPath(cacheId)).exists();
                           if (!fileExists)
                           {
                              activity.cacheService.setDownloaded(cacheId, false);
                              statusChanged = true;
                           }
                        }
                        CacheItem.CacheState cacheStatus = cacheItem.state;
                        // While storage is writable, queued items that are cacheable and not streams
                        // start downloading.
                        if (autoCache && cacheStatus == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable())
                           {
                              if (!item.type.isLive())
                              {
                                 activity.cacheService.downloadFile(item.uri, false, false);
                              }
                           }
                        }
                        else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                        {
                           if (!currentListPlaying || !isNowPlayingItem)
                           {
                              activity.cacheService.setStatus(cacheId, CacheItem.CacheState.STOPPED);
                              statusChanged = true;
                           }
                        }
                     }
                     // The playing track's record is set on every run, so statusChanged is true
                     // whenever this list is playing or paused.
                     if (currentListPlaying && isNowPlayingItem)
                     {
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(cacheId, CacheItem.CacheState.STREAMING);
                              statusChanged = true;
                           }
                           else
                           {
                              activity.cacheService.setStatus(cacheId, CacheItem.CacheState.PLAYING);
                              statusChanged = true;
                           }
                        }
                        else if (audioService.isPaused())
                        {
                           activity.cacheService.setStatus(cacheId, CacheItem.CacheState.PAUSED);
                           statusChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the file-existence check runs; play states are left as
               // they are.
               int count = playlist.size();
               statusChanged = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String cacheId = item.uri;
                     if (activity.cacheService.containsItem(cacheId))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(cacheId);
                        if (cacheItem.downloaded)
                        {
                           boolean fileExists = storeCache && activity.cacheService != null && cacheId != null && cacheId.length() > 0 && new File(activity.cacheService.getLocalPath(cacheId)).exists();
                           if (!fileExists)
                           {
                              activity.cacheService.setDownloaded(cacheId, false);
                              statusChanged = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else
         {
            statusChanged = false;
         }

         return statusChanged;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Boolean result)
      {
         // Rows are redrawn only when the task was not cancelled and some record changed.
         if (!isCancelled() && result && activity.recyclerView != null)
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
