/*
 * Runs a music player screen that shows a playlist built from bundled resource arrays in a
 * RecyclerView. It binds to AudioService for playback and to AudioCacheService for offline copies,
 * and it mirrors playback in a seek bar, time labels and play/pause buttons. An expandable
 * playlist is loaded or expanded by Audio271487_PlaylistManager, which returns the result through
 * a static current-playlist slot and a broadcast. Services are bound and receivers registered in
 * onStart and released in onStop, so service fields may be null outside that span. Shuffle and
 * repeat modes are stored in shared preferences and read back each time they are needed.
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

import com.melvivan.musikpilihan.AudioService.PlaybackState;
import com.melvivan.musikpilihan.CacheItem.CacheState;
import com.melvivan.musikpilihan.Playlist.AdvanceReason;
import com.melvivan.musikpilihan.Playlist.RepeatMode;
import com.melvivan.musikpilihan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves three listener roles: clicks on the transport buttons, taps on playlist rows and
 * long-press menus on rows. Each of them ends up in playTrackAt or in an intent sent to a bound
 * service.
 */
public class Audio271487 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	
	// Dialog ids and request codes
	
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids go to showDialog and removeDialog and come back in onCreateDialog and
	 * onPrepareDialog. They only need to differ from each other, because they never mix with the
	 * request codes below.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The values 1 to 3 also appear as bare switch cases in saveWithPermission, and as cases in
	 * onRequestPermissionsResult, where each one selects a RingtoneManager type, so changing one
	 * means changing those switches too. REQUEST_WRITE_SETTINGS is used only with
	 * startActivityForResult and comes back through onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	
	/**
	 * -1 means unset. onCreate fills it from AppUtils.getAppNameResId, and both share paths pass
	 * it to AppUtils.getAppName to get the fallback text when there is no track to describe.
	 */
	int accentColor = -1;
	
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when the view was missing. It is saved
	 * across recreation, and it is compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;
	
	/**
	 * Set by playerConnection on connect and cleared in onDestroy. Until binding completes it is
	 * null, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true only when the connection arrives, while bindRequested turns true as
	 * soon as bindService is called. Together they stop onStart from binding twice and let onStop
	 * unbind a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	/**
	 * Non-null only while cacheConnection is connected. The long-press cache actions fall back to
	 * sending intents to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * A new task is started on each cache connection and is cancelled in onStop, so at most one
	 * instance is tracked at a time.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private View trackInfoView;
	/**
	 * Together with the strings below, these hold the track-info dialog's content. Keeping them in
	 * fields, saved by onSaveInstanceState, lets onPrepareDialog refill a recreated dialog;
	 * trackInfoScrollY restores the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose metadata is being fetched while the progress dialog is up. When it is
	 * non-null on restore, onCreate asks for a playlist load with max age 0 and onPrepareDialog
	 * restarts the fetch.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose metadata fetch reported an error. isNewBadHtml
	 * compares against it so the same stream is not queried again. It is volatile so a write from
	 * a metadata callback is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays need the playlist manager to expand them. It turns on the load
	 * and expand in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next point where both the playlist and the service are ready starts track 0
	 * and clears the flag. onCreate resets it to false.
	 */
	private boolean pendingExpand;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startRefreshAnimation can run before onCreateOptionsMenu has produced refreshMenuItem; this
	 * flag records the pending start, and onCreateOptionsMenu replays it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is set true only for
	 * an expandable playlist and is saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the info dialog should be open. The dialog's OK and cancel handlers clear it, and
	 * onCreate restores it so the dialog content can be rebuilt.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The list the adapter shows. After a matching reconnect it may be the very object the service
	 * holds, otherwise a separate one; isPlayingCurrentPlaylist relates the two with matches.
	 */
	private Playlist playlist;
	private CacheSession cacheServiceRef;
	/**
	 * onStop clears seekBar and titleView, and the setters look views up again with findViewById
	 * when the field is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * A null titleView also works as a signal: playTrackAt clears it so the next updateSeekBar
	 * rewrites the title from the service's now-playing text.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    
    // Used for handling results from startActivityForResult
    private int pendingRequestCode = -1;
    /**
     * pendingRingtoneType actually carries the playlist index of the chosen track, which is later
     * passed to setAsSound as selectedIndex. Both fields are -1 when no permission step is
     * waiting, and both are saved across recreation.
     */
    private int pendingRingtoneType = -1;
    
    // Player type
    private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * One Toast is reused so rapid messages replace each other's text instead of queuing up.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors in onCreate; activeColor tints enabled controls
	 * and inactiveColor tints indicators that are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	// Control what happens on activity start
	private boolean bindRequested = false;
	/**
	 * Tracks only the cache service binding; it decides whether onStop unbinds cacheConnection.
	 */
	private boolean cacheBound;
	
	// Capabilities
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	// Time codes
	private boolean blinkVisible = false;
	/**
	 * Created with the activity; the metadata callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	
	// Screen rotation
	private int lastRotation = -1;
	
	
	// Methods
	
	@Override
	public void onItemClick(int index) {
		
		// Negative values, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			
			// This is the click handler for the track listing
			
			playTrackAt(index);
			
			// Analytics event name and title; the results are not used
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * The group id selects the action and the item id carries the track index.
	 * onContextItemSelected reads them back the same way, so groups 1, 2, 3, 4, 6 and 11 to 19
	 * here must keep matching the cases there.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int i) {
		// An index the playlist rejects leaves the menu empty, so no entry can carry a bad index
		// into onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(i)) {
			
			AudioItem item = playlist.getItem(i);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; the other entries still
				// appear under a generic header when it does not.
				menu.add(6, i, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtones are offered only on devices with telephony, or when no TelephonyManager is
			// available; notification and alarm entries do not depend on it.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, i, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
			}
			
			// The cache entries, for a cacheable track that is not live.
			if (item != null && item.isCacheable() && !item.type.isLive()) {
				// The row counts as current only when the service is playing this list and this
				// index is its cursor.
				boolean isCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(i);
				// When isCurrentTrack is true, isPlayingCurrentPlaylist has already confirmed that
				// audioService is non-null, so isPaused cannot hit a null service.
				addCacheEntries(menu, i, item.uri, cacheService, isCurrentTrack, isCurrentTrack && audioService.isPaused());
			}
		}
	}
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, appends the URI for remote
	 * items and wraps the result in the listening_to string. For example, title "Song", no artist,
	 * album "A" and year "1999" give "Song (A, 1999)". An item with no title falls back to its
	 * URI.
	 */
	private String formatNowPlaying(AudioItem item) {
		
		String nowPlaying = "";
		
		if (item != null) {
			
			String title = item.title;
			if (title != null && title.length() > 0) {
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				// a, b and c mark a non-empty artist, album and year; which one is first decides
				// where the comma separators go.
				boolean a = artist != null && artist.length() > 0;
				boolean b = album != null && album.length() > 0;
				boolean c = year != null && year.length() > 0;
				
				if (a || b || c) {
					
					nowPlaying += title + " (";
					
					if (a) {
						nowPlaying += artist;
						
						if (b) {
							nowPlaying += ", " + album;
						}
						
						if (c) {
							nowPlaying += ", " + year;
						}
					} else if (b) {
						nowPlaying += album;
						
						if (c) {
							nowPlaying += ", " + year;
						}
					} else if (c) {
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				
				// For remote items the URI follows the text after one space, so a shared message
				// points at the stream itself.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
				
			} else {
				String remoteFile = item.uri;
				if (remoteFile != null && remoteFile.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		
		// Even with an empty nowPlaying the result is the listening_to template, so the return
		// value is never null.
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Stores the pending pair first, because a permission answer arrives later in
	 * onRequestPermissionsResult, which reads pendingRingtoneType. If storage permission is
	 * already granted, setAsSound runs at once; otherwise the permission is requested, with a
	 * rationale dialog first when the platform reports one is due.
	 */
	private void saveWithPermission(int requestCode, int ringtoneType) {
		
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The platform returns true here after an earlier denial without "don't ask again", so
			// the user sees the reason before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio271487.this,
											new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								// Cancel, any other button and dismissing the dialog all drop the
								// pending request, so a later permission result finds -1.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The bare cases 1, 2 and 3 are REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION and
			// REQUEST_SET_ALARM. Any other code calls nothing but still clears the pending pair.
			switch (requestCode) {
			case 1:
				// Here ringtoneType is the track index taken from the menu item id; the second
				// argument is the actual sound type.
				setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to read the saved JSON file, with maxElapsedMillisecs as
	 * its MAX_AGE_MILLISECS extra. onCreate passes 0 when track info must be restored and 86400000
	 * (24 hours) otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxElapsedMillisecs) {
		
		Intent intent = new Intent("com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.LOAD", null, this,
				Audio271487_PlaylistManager.class);
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME",	"Audio271487_playlist.json");
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxElapsedMillisecs);
		
		startService(intent);
	}
	
	/**
	 * Runs from metadata callbacks. It clears the task and item fields at once so a new fetch can
	 * start, then posts the dialog swap through handler so removeDialog and showDialog run on the
	 * handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// ShoutcastInfo.empty() is compared by identity, so only that exact sentinel
					// means "no live statistics". A non-empty song title is placed below the track
					// title after a blank line.
					if (info != null && info != ShoutcastInfo.empty()) {
						
						String separator =
								System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator
									+ separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						trackInfoShoutcast = 
								(info.status != 0 ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ separator
										+ getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners) + separator
										+ getString(R.string.metadata_peak_listeners,
												info.peakListeners) + separator
										+ getString(R.string.metadata_max_listeners,
												info.maxListeners) + separator
										+ getString(R.string.metadata_bitrate,
												info.bitrate);
						
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always blanked on this path, so onPrepareDialog
					// hides those three sections and shows only title, stream status and
					// description.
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
	 * SHUFFLE only recolors the button and keeps whatever drawable it has; the other modes reset
	 * the icon and apply the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		
		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local list and to the service's list. The service list is reshuffled
	 * only when there is no local list or hasSameTracks reports false, so a list that shares
	 * tracks with the local one is not shuffled a second time. The mode is saved by enum name
	 * under PLAYLIST_MODE, which getShuffleMode reads back with valueOf, so renaming a ShuffleMode
	 * constant would break saved settings.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after, such as from
				// onPrepareOptionsMenu, already sees the new value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeAttrs.resolveColor(this,
						R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The service gets the mode through its setter and the local list by field. The enum name is
	 * stored under REPEAT_MODE for getRepeatMode to read back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Both buttons share one listener, so callers tell them apart by the which argument. Back or
	 * an outside touch goes only to cancelListener.
	 */
	private void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		
		dialog.show();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		
		// Pause is shown only while the service is playing this screen's list; in every other case
		// the play button is shown, so at most one of the two is visible.
		boolean isCurrent = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns false when the cache service is unbound or the URI is empty. Otherwise it checks the
	 * local path that the cache service maps the URI to. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getLocalPath(uri)).exists();
	}
	
	/**
	 * A null URI counts as not new, so such a stream goes straight to showTrackInfo with empty
	 * info and no fetch is made.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	private void showToast(String text) {
		
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * From API 23 WRITE_SETTINGS is granted on a system settings screen, not in a runtime dialog.
	 * After the user confirms, the activity opens ACTION_MANAGE_WRITE_SETTINGS and
	 * onActivityResult resumes through saveWithPermission if canWrite has become true.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI scopes the settings screen to this app's own
								// entry.
								intent.setData(Uri.parse("package:com.melvivan.musikpilihan"));
								
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}
	
	/**
	 * Hands the new playlist to the audio service, keeping the track that
	 * the service is currently on selected in the new playlist.
	 */
	private void arrangePlaylist(Playlist newPlaylist) {
		
		if (audioService != null && newPlaylist != null) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				Playlist.sync();
				
				// When the service already holds the list shown here, no index remapping is
				// needed. When its list neither is that list nor matches the new one, the method
				// returns early and the service keeps its own playlist.
				if (!servicePlaylist.sameAs(playlist)) {
					
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					
					// The service's stored index is trusted only while it still points at the item
					// the service reports as current. Otherwise the current item is looked up in
					// the new list, first as an item and then by URI. For example, a service
					// cursor of 3 whose track now sits at 5 in the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copies the live player state so the new list reports the same playing, paused or
				// stopped state as the list it replaces.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset to 0 wherever this class hands a list to the service.
			audioService.startIndex = 0;
		}
	}
	
	private void setTotalTimeText(String timeText) {
		
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * themeColor -1 means derive the active color from the toolbar theme's primary text color; any
	 * other value is used as is. inactiveColor starts as a copy and is dimmed through ThemeAttrs
	 * when a toolbar theme exists. Shuffle and repeat take the inactive tint here, so they show as
	 * off until updateShuffleIndicator or updateRepeatIndicator runs again.
	 */
	private void applyThemeColors(int themeColor) {
		
		if (themeColor == -1) {
			
			// No color given; use the toolbar theme's primary color
			
			int toolbarThemeId = ThemeAttrs.resolveResourceId(this,
					R.attr.toolbar_theme);
			
			if (toolbarThemeId != 0) {
				activeColor = ThemeAttrs.getPrimaryTextColor(
						ThemeAttrs.getThemedContext(this, toolbarThemeId));
			}
			
		} else {
			
			// Color from the toolbar swatch
			
			activeColor = themeColor;
		}
		
		inactiveColor = activeColor;
		
		int toolbarThemeId = ThemeAttrs.resolveResourceId(this,
				R.attr.toolbar_theme);
		
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(
					ThemeAttrs.getThemedContext(this, toolbarThemeId), activeColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}
	
	/**
	 * selectedIndex is a playlist index and ringtoneType a RingtoneManager type. The checks run in
	 * order: external storage mounted, a playlist present, a valid index, not a live stream, and
	 * for ringtones a phone. Only then do the item and its folder go to SetRingtoneService, which
	 * answers SetRingtoneReceiver.
	 */
	private void setAsSound(int selectedIndex, int ringtoneType) {
		
		String storageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			
			if (playlist != null) {
				
				AudioItem item;
				if (playlist.isValidIndex(selectedIndex)) {
					item = playlist.getItem(selectedIndex);
				} else {
					item = null;
				}
				
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(Audio271487.this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent =
								new Intent(Audio271487.this, SetRingtoneService.class);
						
						intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						
						intent.putExtra("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(intent);
					}
					
				} else {
					Toast.makeText(Audio271487.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio271487.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();	
			}
		} else {
			// getSoundTypeName throws for any type other than the three RingtoneManager constants,
			// and every caller here passes one of those three.
			Toast.makeText(Audio271487.this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Moves the local cursor, then reads the row from the adapter. The list goes to the service
	 * with autoplay off, and the play action carries TRACK_INDEX so the service starts that track.
	 * If the service is not bound yet, it binds with the same intent; otherwise the seek bar is
	 * refreshed at once.
	 */
	private void playTrackAt(int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// recyclerView is assigned in onCreate, before any click, menu or receiver path can reach
		// this method.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item =
				adapter != null ? (AudioItem)
				((PlaylistAdapter) adapter).getItem(position) : null;
		
		if (item != null && audioService != null) {
			
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			
			intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX", position);
			
			startService(intent);
			
			// Clearing titleView makes updateSeekBar rewrite the title from the service once the
			// track is known.
			titleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private static String getEventName() {
		// Lower-cases the literal, so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private void setTrackTitle(String text) {
		
		// The text is recorded before the view lookup, so it survives in saved state even if the
		// layout lacks a title view.
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Builds a new configured playlist with the current modes and owner class, parks it in the
	 * manager's static slot, then asks the manager to fill it from the four resource arrays and
	 * save it to the JSON file. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner
	 * runs until that or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		
		Intent intent = new Intent("com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio271487_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio271487/playlist_754665_591227_271487";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		// The playlist must be in the static slot before startService, because the EXPAND request
		// carries only resource ids and the file name.
		Audio271487_PlaylistManager.setCurrentPlaylist(
				expander.build());
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio271487_track_files);
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio271487_track_titles);
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio271487_track_descriptions);
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio271487_track_types);
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME",
				"Audio271487_playlist.json");
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the list into the existing
	 * adapter. It restores the scroll row saved by saveListState. If pendingExpand is set, track 0
	 * starts when the service is stopped, or paused on a different list.
	 */
	private void refreshAdapter() {
		
		if (recyclerView != null) {
			
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio271487));
				
			} else {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			
			if (pendingExpand && playlist != null && audioService != null) {
				
				boolean isCurrentPlaylist =
						playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
				
				pendingExpand = false;
			}
		}
	}
	
	/**
	 * The saved preference wins and defaults to the OFF name, so repeatMode is null afterwards
	 * only when prefs is null. valueOf throws IllegalArgumentException if the stored string is not
	 * a RepeatMode name.
	 */
	private RepeatMode getRepeatMode() {
		
		// Set initial repeat mode
		
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			String repeatModeStr = prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeStr);
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, but for the PLAYLIST_MODE key with SEQUENTIAL as the default;
	 * an unknown stored name makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		
		// Set initial shuffle mode
		
		ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.melvivan.musikpilihan.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			String shuffleModeStr = prefs.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is, plus the player state and current
	 * index. These go to getPreferences, a file named after this activity class, not the shared
	 * AudioActivity file that holds the modes. refreshAdapter reads listIndex back.
	 */
	private void saveListState() {
		
		if (layoutManager != null) {
			// Save scrolling position
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					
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
	 * Most controls use this test to choose between commanding the service and only moving the
	 * local cursor.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having a phone, so ringtone options stay enabled.
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void startRefreshAnimation() {
		
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows its progress indicator; collapsing it
			// in stopRefreshAnimation hides it again.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks up the seek bar every time because onStop clears the field. The bar is enabled only
	 * when the service is playing this list. Duration sets the maximum, and a position or duration
	 * of -1 shows "0:00". When already playing, progressUpdater is posted to tick once a second.
	 */
	private void updateSeekBar() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			
			if (audioService != null && isPlayingCurrentPlaylist()) {
				
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						
						// Set the position we just got
						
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
						
						// Start updating the progress,
						// if we're already playing
						
						seekBar.postDelayed(progressUpdater, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
						// Only user drags seek, and only while the service is playing this list;
						// the time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					
					/** Notification that the user has started a touch gesture. */
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					/** Notification that the user has finished a touch gesture. */
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(
						audioService.isPlaying());
				
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Parks the local list in the manager's static slot, then sends SAVE, which writes the same
	 * JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		
		Intent intent = new Intent("com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.SAVE", null,
				this, Audio271487_PlaylistManager.class);
		
		intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME",
				"Audio271487_playlist.json");
		
		Audio271487_PlaylistManager.setCurrentPlaylist(
				playlist);
		
		startService(intent);
	}
	
	
	// Abstract methods
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio271487_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	// Implemented abstract methods
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	
	// Overridden methods
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the write-settings round trip is handled here. If the permission is now granted and
		// a request is waiting, it resumes through saveWithPermission, which may still ask for
		// storage permission; if not, the request is dropped.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					saveWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			int id = view.getId();
			
			// Play hands the local list to the service and plays its current index, or 0 without a
			// list. PLAYER_TYPE carries the same value that onStart sends.
			if (id == R.id.play) {
				
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					
					intent.putExtra("com.melvivan.musikpilihan.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					
					intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE",
							0);
					
					startService(intent);
					
					// Analytics event name and title; the results are not used
					
					getEventName();
					getActivityTitleForAnalytics();
				}
				
			} else if (id == R.id.pause) {
				
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				
			} else if (id == R.id.stop) {
				
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
			} else if (id == R.id.prev) {
				
				// When the service is on another list or unbound, only the local cursor moves and
				// the rows redraw, so the highlight changes but nothing plays.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass()));
					
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.next) {
				
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null, this, audioService.getClass()));
				
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.indicator_shuffle) {
				
				// Toggles between SEQUENTIAL and SHUFFLE using the saved mode, so the button works
				// even before the playlist exists.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat) {
				
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The item id carries the track index and the group id carries the action. An index of -1
		// and unknown groups go to the superclass.
		int index = item.getItemId();
		
		if (index != -1) {
			
			switch (item.getGroupId()) {
			case 1:	// Ringtone
				// Each sound entry first needs WRITE_SETTINGS (API 23 and up) and then storage
				// permission. The track index travels as the ringtoneType argument through both
				// steps.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_SET_RINGTONE,
								index);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE,
								index);
					}
				}
				break;
				
			case 2:	// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_SET_NOTIFICATION,
								index);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION,
								index);
					}
				}
				break;
			case 3:	// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_SET_ALARM,
								index);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM,
								index);
					}
				}
				break;
				
			case 4:	// Share		
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						
						AudioItem item2 = playlist.getItem(index);
						
						if (item2 != null) {
							
							String nowPlaying = formatNowPlaying(item2);
							
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppUtils.getAppName(this, accentColor));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case 6:	// Track info
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(index);
					if (item3 != null) {
						
						item3.type.isLive();
						
						// Only the progress dialog is shown here. onPrepareDialog starts the real
						// fetch by reading gettingTrackInfoItem, so this field must be set before
						// showDialog.
						gettingTrackInfoItem = item3;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			// Save-for-offline downloads with autoplay. With the cache service unbound it sends a
			// DOWNLOAD intent with AUTOPLAY true, and AudioCacheServiceReceiver plays the track
			// when the service announces it.
			case 11:	// Save For Offline
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(index);
					if (item4 != null && item4.isCacheable() && !item4.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(item4.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI",
									item4.uri);
							intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						// Analytics event name and title; the results are not used
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			// Same download as above but without autoplay, so the track is only stored.
			case 12:	// Download
				if (playlist != null) {
					AudioItem item5 = playlist.getItem(index);
					if (item5 != null && item5.isCacheable() && !item5.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(item5.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI",
									item5.uri);
							intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case 13:	// Cancel download
				// Cancelling needs a bound cache service; otherwise the entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem item6 = playlist.getItem(index);
					if (item6 != null) {
						cacheService.cancelDownload(item6.uri);
					}
				}
				break;
				
			case 14:	// Play
				playTrackAt(index);
				
				// Analytics event name and title; the results are not used
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
					
			case 15:	// Choose
				playTrackAt(index);
				
				// Analytics event name and title; the results are not used
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
				
			// Pause acts only when this row is the current track of the list the service is
			// playing; for any other row the entry is ignored.
			case 16: {	// Pause
				if (audioService != null && playlist != null) {					
					
					boolean isCurrentPlaylist =
							playlist.matches(audioService.getPlaylist());
					
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
					
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}						
			}
			break;
			
			case 17: {	// Stop
				if (audioService != null && playlist != null) {
					
					boolean isCurrentPlaylist =
							playlist.matches(audioService.getPlaylist());
					
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
					
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}				
			}
			break;
			
			// Resets the cached progress of the row to 0. For the current track it also seeks the
			// player to 0. The rows redraw only when something was reset.
			case 18:	// Reset download
				if (audioService != null && playlist != null) {					
					
					boolean isCurrentPlaylist =
							playlist.matches(audioService.getPlaylist());
					
					boolean forThisCacheItem =
							isCurrentPlaylist && playlist.isCurrentIndex(index);
					
					boolean updateAdapter = false;
					
					if (forThisCacheItem) {
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updateAdapter = true;
						
					} else if (cacheService != null) {
						
						cacheService.setProgress(playlist.getUri(index), 0);
						updateAdapter = true;
					}
					
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Uses the bound service when available, otherwise a DELETE intent that starts
			// AudioCacheService for that URI.
			case 19:	// Delete this item
				if (playlist != null) {
					AudioItem item7 = playlist.getItem(index);
					if (item7 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item7.uri);
						} else {
							Intent intent = new Intent(
									"com.melvivan.musikpilihan.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI",
									item7.uri);
							startService(intent);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			
			return true;
			
		} else {
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set toolbar title
		
		setToolbarTitle(R.string.Audio271487_activity_title);
		
		// Inflates the music controls in place of the stub; setInflatedId(-1) is View.NO_ID, so
		// the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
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
		
		// Prepare the RecyclerView
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row count does not change the RecyclerView's own size, which lets it skip
		// re-measuring on updates.
		recyclerView.setHasFixedSize(true);
		
		// Prepare LinearLayoutManager
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}
		
		// Check for savedInstanceState
		
		boolean pendingTrackInfo = false;
		
		// A restored fetch or open dialog sets pendingTrackInfo, which makes the playlist load
		// below use a max age of 0.
		if (savedInstanceState != null) {
			
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// The bundle keys here must match onSaveInstanceState letter for letter, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (gettingTrackInfoItem != null) {
				pendingTrackInfo = true;
			}
			
			if (showingTrackInfo) {
				
				pendingTrackInfo = true;
			}
			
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
			
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
		}
		
		// If the playlist manager is idle,
		// check for playlist and start loading if neccessary
		
		pendingExpand = false;
		
		// While the manager is busy, its result broadcast will arrive later, so no new request is
		// sent. Otherwise an expandable list loads from JSON, and any other list is built at once
		// from the four arrays and shown.
		if (!Audio271487_PlaylistManager.isLoadingOrExpanding(this)) {
			
			boolean isExpandable = Playlist.isExpandable(this,
					R.array.Audio271487_track_types,
					R.array.Audio271487_track_files);
			
			playlistExpandable = isExpandable;
			
			if (isExpandable) {
				
				needRefreshAction = true;
				
				loadPlaylist(
						showingTrackInfo || pendingTrackInfo ? 0 : 86400000L);
				
			} else {
				
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio271487/playlist_754665_591227_271487";
				
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Audio271487_track_files,
						R.array.Audio271487_track_titles,
						R.array.Audio271487_track_descriptions,
						R.array.Audio271487_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				
				playlist = trackExpander.build();
				
				refreshAdapter();
			}
		} else {
			
			// On a first launch while the manager is busy, nothing was saved, so the expandable
			// flag is computed here; after recreation it comes from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio271487_track_types,
						R.array.Audio271487_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio271487_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)
				findViewById(R.id.contentAdLayout);
		
		AdBanner.load(this, layout);
		
		Display screen = ((WindowManager) getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();
		
		if (screen != null) {
			lastRotation = screen.getRotation();
		}
		
		// Setup colors from theme attributes
		
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the track info task
					if (trackInfoTask != null) {
						// Cancelling the dialog cancels the running task and clears both fetch
						// fields, so a late callback finds nothing to show.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
			
		case DIALOG_TRACK_INFO:
			
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(
					this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * When showShareAction is set, share always appears on the toolbar. Refresh is kept only when
	 * needRefreshAction is true, and a spinner start recorded earlier is replayed once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
				
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a running fetch and stops blinking so no callback touches the screen after it is
		// gone.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The two shuffle items leave handled false, so they are also passed to the superclass.
		boolean handled = false;
		
		switch (item.getItemId()) {
		// This item always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll row is saved first so refreshAdapter can restore it when the expanded
			// list arrives.
			saveListState();
			expandPlaylist();
			
			// Analytics event name and title; the results are not used
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
			
		case R.id.share: {
			
			// "Listening to ..."
			
			String nowPlaying = "";
			// Prefers the service's now-playing text unless it equals the no_track string, then
			// the local current item, and finally the app name. The service branch is taken
			// whenever the service has a track, even from a different list.
			if (audioService != null && audioService.hasTrack()) {
				String titleArg = audioService.getNowPlayingText();
				if (titleArg != null && titleArg.length() > 0) {
					if (!titleArg.equals(
							getString(R.string.no_track))) {
						nowPlaying = getString(
								R.string.listening_to, titleArg);
					}
				}
				
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item2.uri;
				}
			} else {
				int currentItem = playlist != null ? playlist.getCurrentIndex() : -1;
				if (currentItem != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppUtils.getAppName(this, accentColor));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);
			
		}
		handled = true;
		break;
		}
		
		if (handled || super.onOptionsItemSelected(item)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Saving here keeps the scroll row and cursor current even if the process is ended while
		// in the background.
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					
					// Set the various TextViews
					
					TextView titleText = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					
					if (titleText != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(
									getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(
							R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(
							R.id.artist_line);
					TextView artistText = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					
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
					
					View albumHeading = trackInfoView.findViewById(
							R.id.album_heading);
					View albumLine = trackInfoView.findViewById(
							R.id.album_line);
					TextView albumText = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					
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
					
					View yearHeading = trackInfoView.findViewById(
							R.id.year_heading);
					View yearLine = trackInfoView.findViewById(
							R.id.year_line);
					TextView yearText = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					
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
					
					View shoutcastHeading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(
							R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						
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
					
					View descriptionHeading = trackInfoView.findViewById(
							R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
							R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					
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
							
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout; before layout the
								// ScrollView has no content height to scroll into.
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
			}
			
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				
				// Live streams use MetadataTask for listener statistics unless the same URI failed
				// last time, in which case the dialog opens without them.
				if (item.type.isLive()) {
					// Stream
					
					if (isNewBadHtml(item.uri)) {
						
						gettingTrackInfoItem = item;
						MetadataTask.Listener callbacks2 =
								new MetadataTask.Listener() {
									@Override
									public void onShoutcastInfo(
											ShoutcastInfo info) {
										
										showTrackInfo(item, info);
									}
									
									@Override
									public void onError(String details,
											int code) {
										
										trackInfoTask = null;
										gettingTrackInfoItem = null;
										
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
												}
											});
										}
										
										// Recording the URI makes the next request for this stream
										// skip the fetch.
										lastBadHtml = item.uri;										
									}
								};
						
						MetadataTask metaTask =
								new MetadataTask(callbacks2);
						
						trackInfoTask = metaTask;
						metaTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					
					gettingTrackInfoItem = item;
					MetadataTask.Listener callbacks3 =
							new MetadataTask.Listener() {
								@Override
								public void onShoutcastInfo(
										ShoutcastInfo info) {
									
									showTrackInfo(item, info);
								}
								
								@Override
								public void onError(String details,
										int code) {
									
									trackInfoTask = null;
									gettingTrackInfoItem = null;
									
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
								}
							};
					
					// Bundled assets are read through a file descriptor; any other non-live item
					// is fetched remotely by URI.
					if (item.isAsset()) {
						AssetMetadataTask audTask =
								new AssetMetadataTask(callbacks3);
						
						trackInfoTask = audTask;
						
						// Asset file
						
						try {
							String uri = item.uri;
							String newpath;
							String folder = playlist.folder;
							
							// The playlist folder is prefixed when present: folder "music" and URI
							// "a.mp3" give "music/a.mp3".
							if (folder != null
									&& !"".equals(folder)) {
								
								newpath = folder + "/" + uri;
							} else {
								newpath = uri;
							}
							
							AssetFileDescriptor fd = getAssets().openFd(newpath);
							
							audTask.execute(fd);
							
						} catch (IOException e) {
							// When the asset cannot be opened, the progress dialog is removed and
							// a toast says there is no track info, instead of the dialog waiting
							// forever.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {	
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio271487.this,
												getString(R.string.no_track_info),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteMetadataTask audTask =
								new RemoteMetadataTask(callbacks3);
						
						trackInfoTask = audTask;
						
						// Remote file
						
						audTask.execute(item.uri);
					}
				}
				
			} else {
				// With no item, for example after a restore that saved none, the progress dialog
				// is removed and a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio271487.this,
									getString(R.string.no_track_info),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Checks the submenu entry that matches the saved shuffle mode each time the menu opens,
		// so it reflects changes made with the toolbar buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				
				int selectedItemId;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					selectedItemId = R.id.shuffle_mode_off;
				} else {
					selectedItemId = R.id.shuffle_mode_on;
				}
				
				MenuItem checkedItem = submenu.findItem(selectedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		

		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int selectedItemId;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (repeatMode) {
				case ONE_TRACK:
					selectedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedItemId = R.id.repeat_mode_all;
					break;
				case OFF:
					selectedItemId = R.id.repeat_mode_off;
					break;
				default:
					selectedItemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem checkedItem = submenu.findItem(selectedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Callback for the result from requesting permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		// A grant calls setAsSound with the saved track index; a denial does nothing. The pending
		// pair is cleared in every case, including unknown codes.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Resume any interrupted work
		
		if (playlistExpandable) {
			AdBanner.refresh();
			
			PlaylistStatus playlistStatus =
					Audio271487_PlaylistManager.getStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Each key written here is read back in onCreate under exactly the same name.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					
					// The offset is read from the live ScrollView here, since trackInfoScrollY is
					// not updated while the user scrolls.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean(
				"StartProgressWhenActionReady",
				Boolean.valueOf(startProgressWhenReady));
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// Both services are bound once per start/stop cycle. The player bind carries a START
		// action and PLAYER_TYPE extra, and the cache bind happens in the same branch.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.melvivan.musikpilihan.audio.action.START",
					null, this, AudioService.class);
			
			intent.putExtra("com.melvivan.musikpilihan.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so a start/stop pair registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter(
					"com.melvivan.musikpilihan.broadcast.STATE_CHANGED");
			
			updateIntentFilter.addAction("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			updateIntentFilter.addAction("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED");
			updateIntentFilter.addAction("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED");
			updateIntentFilter.addAction("com.melvivan.musikpilihan.broadcast.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, updateIntentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter viewIntentFilter = new IntentFilter(
					"com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET");
			
			viewIntentFilter.addAction("com.melvivan.musikpilihan.SetRingtoneService.ERROR");
			
			viewIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, viewIntentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter(
					"com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			updateIntentFilter.addAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			updateIntentFilter.addAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			updateIntentFilter.addAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			updateIntentFilter.addAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.ERROR");
			
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, updateIntentFilter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter(
					"com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
			updateIntentFilter.addAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, updateIntentFilter);
			}
		}
		
		// Before the player service connects, this only disables the seek bar; playerConnection
		// calls it again once connected.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// An expandable list is written back unless the manager is already saving or expanding,
		// which would overwrite it anyway.
		if (playlistExpandable && !Audio271487_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a bind still in progress, since bindRequested alone is enough to
		// call unbindService.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These views are looked up again on the next start, because updateSeekBar and
		// setTrackTitle rebind null fields.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch,
			int textToolbarSwatch) {
		
		// -1 means no swatch, which keeps the layout's background. textToolbarSwatch may also be
		// -1, which makes applyThemeColors fall back to the theme color.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textToolbarSwatch);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	// BroadcastReceivers
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Every broadcast is ignored while the service is unbound or playing another list, so
			// this screen never reflects playback it does not own.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.melvivan.musikpilihan.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent.getStringExtra("com.melvivan.musikpilihan.extra.STATE");
				
				// valueOf needs the STATE extra to be a PlaybackState name. A broadcast with a
				// missing extra or an unknown name is ignored.
				PlaybackState state;
				try {
					state = PlaybackState.valueOf(playerStateStr);
				} catch (RuntimeException e) {
					return;
				}
				// Paused starts the blinking time label, and the other states stop it and force
				// the label visible. Preparing and Stopped reset the bar and time to zero.
				switch (state) {
				case Paused:
					
					updatePlayPauseButtons(false);
					
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
					
				case Preparing:
					
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
					
				case Stopped:
					
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// Clear the track title when playback stops
					
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				case Playing:
					
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				default:
					break;
				}
				
				// Rows redraw after each state change so the adapter can mark the playing row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.melvivan.musikpilihan.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0. Nothing happens while seekBar is
					// null, for example before updateSeekBar has run.
					int position = intent.getIntExtra("com.melvivan.musikpilihan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				
			} else if ("com.melvivan.musikpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String text = intent.getStringExtra("com.melvivan.musikpilihan.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track string. Non-empty text is blanked when the
				// service is stopped and the title shows something other than no_track, so a late
				// text update does not revive a finished track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						
						// Playback has stopped
						
						if (audioService.getState() == PlaybackState.Stopped) {
							
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				
				setTrackTitle(text);
				
			} else if ("com.melvivan.musikpilihan.broadcast.TRACK_CHANGED".equals(action)) {
				
				
			} else if ("com.melvivan.musikpilihan.broadcast.ERROR".equals(action)) {
				
				// The service's error message replaces the title; a broadcast without the extra
				// changes nothing.
				String errorMsg = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Download and play: a track of this list that the cache service announces with
			// AUTOPLAY plays as the long-press Play entry plays it.
			int index = playlist != null ? playlist.indexOf(
					intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI")) : -1;
			// The index is -1 when there is no playlist or the URI is not in it; that case and
			// broadcasts without AUTOPLAY are ignored.
			if (intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false) && index >= 0) {
				playTrackAt(index);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.melvivan.musikpilihan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
				// Ringtone was set; nothing to do
				
			} else if ("com.melvivan.musikpilihan.SetRingtoneService.ERROR".equals(action)) {
				
				// Errors are not reported here
				
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent1) {
			
			String action = intent1.getAction();
			
			if ("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Computed before the local list is replaced, so it compares the service against
				// the old list. A service without a list also counts as current.
				boolean isCurrentPlaylist =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist playlistArg = Audio271487_PlaylistManager.getCurrentPlaylist();
				
				if (playlistArg != null) {
					
					// The saved modes are put onto the loaded list before arrangePlaylist hands it
					// to the service, so the service receives them too.
					playlist = playlistArg;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					arrangePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again at once, with the modes just applied.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					// If playback of this list is paused, the time label starts blinking as it
					// does after a reconnect.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& (audioService.getState()
							== PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
				
			} else if ("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// A failed or stale load falls back to a fresh expansion from the resource arrays.
				expandPlaylist();
				
			} else if ("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Same handling as PLAYLIST_LOADED, but without the save, since the manager
				// already saved after expanding, and with the spinner stopped at the end.
				boolean isCurrentPlaylist =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist playlistArg = Audio271487_PlaylistManager.getCurrentPlaylist();
				
				if (playlistArg != null) {
					
					playlist = playlistArg;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					arrangePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
				
			} else if ("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// Not handled
				
			} else if ("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusArg =
						intent1.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS");
				
				if (statusArg != null) {
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(statusArg);
					
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Brings cache records in line with the playlist in the background. Downloaded flags are
	 * cleared when storage cannot be read or the file is gone, and queued items are started when
	 * storage is writable. The list is redrawn only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be set before execute, since doInBackground reads every field through it.
		 */
		Audio271487 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean aChange = false;

			// The playlist and service are read once at the start. The rest of the pass uses these
			// copies even if the activity swaps its fields meanwhile.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.cacheService != null) {

				boolean enableCache = ExternalStorage.isReadable();
				boolean autocacheEnabled = ExternalStorage.isWritable();

				if (audioService != null) {

					boolean isCurrentPlaylist = playlist.matches(
							audioService.getPlaylist());

					// For another list, the rows are compared with an empty item instead of the
					// playing one.
					AudioItem currentlyPlaying2 = isCurrentPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size; i++) {

						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {

							continue;
						}

						String uri = audioItem.uri;

						boolean isCurrentTrack = audioItem.isSameAs(
								currentlyPlaying2);

						if (activity.cacheService.containsItem(uri)) {

							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// A record marked downloaded is cleared when storage is unreadable or
							// the file is gone.
							if (cacheItem.downloaded) {
								boolean exists = enableCache
										&& activity.cachedFileExists(uri);

								if (!exists) {
									activity.cacheService.setDownloaded(uri, false);
									aChange = true;
								}
							}

							CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when storage is writable, and
							// only if cacheable and not live.
							if (autocacheEnabled
									&& (cacheState
									== CacheState.QUEUED)) {

								if (audioItem.isCacheable()
										&& !audioItem.type.isLive()) {

									activity.cacheService.downloadFile(
											audioItem.uri, false, false);
								}

							} else if ((cacheState
									== CacheState.PLAYING)
									|| (cacheState
									== CacheState.STREAMING)) {

								if (!isCurrentPlaylist || !isCurrentTrack) {

									activity.cacheService.setStatus(uri,
											CacheState.STOPPED);

									aChange = true;
								}
							}
						}

						// The current track gets STREAMING, PLAYING or PAUSED from the service
						// each pass. That sets aChange, so the list redraws whenever this track is
						// playing or paused.
						if (isCurrentPlaylist && isCurrentTrack) {

							if (audioService.isPlaying()) {

								if (audioService.isStreaming()) {

									activity.cacheService.setStatus(uri,
											CacheState.STREAMING);

									aChange = true;

								} else {
									activity.cacheService.setStatus(uri,
											CacheState.PLAYING);

									aChange = true;
								}
							} else if (audioService.isPaused()) {

								activity.cacheService.setStatus(uri,
										CacheState.PAUSED);

								aChange = true;
							}
						}
					}
				} else {

					// Without a player service only the downloaded flags are checked; playback
					// status marks are left as they are.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {

						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {

							continue;
						}

						String uri = audioItem.uri;

						if (activity.cacheService.containsItem(uri)) {

							CacheItem cacheItem =
									activity.cacheService.getItem(uri);

							if (cacheItem.downloaded) {
								boolean exists = enableCache
										&& activity.cachedFileExists(uri);

								if (!exists) {

									activity.cacheService.setDownloaded(uri,
											false);

									aChange = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(aChange);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean aChange) {
			// A cancelled task, for example one stopped in onStop, skips the redraw.
			if (!isCancelled()) {
				if (aChange && activity.recyclerView != null) {

					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			
			// The binder's serviceRef is dereferenced to reach the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			
			serviceBound = true;
			
			updateSeekBar();
			
			// Reconnecting while this list is paused resumes the blinking time label.
			if (audioService.getState() == PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				
				// Start the blinking "currentTimeView"
				
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				
				Playlist playlist2 = audioService.getPlaylist();
				// A service with no list, or an empty one, gets the local list with autoplay off,
				// so binding alone does not start playback.
				if (playlist2 == null || playlist2.size() == 0) {
					
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
				} else {
					// When the lists match, the activity adopts the service's own list object so
					// both share cursor and state, and the adapter is pointed at it.
					if (playlist.matches(playlist2)) {
						playlist = playlist2;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(playlist2);
						}
					}
				}
				
				if (pendingExpand) {
					playTrackAt(0);
					pendingExpand = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing cacheService makes the long-press cache actions fall back to intents.
			cacheBound = false;
			cacheServiceRef = null;
			cacheService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file for this screen is selected before the sync task reads any records.
			cacheService.selectCache("Audio271487_cache.dat");
			
			// A fresh task runs on each connection, because an AsyncTask can execute only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio271487.this;
			cacheSyncTask.execute();
		}
	};
	
	/**
	 * Each tick flips the label between visible and invisible. The code that stops the timer
	 * forces the label back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	
	/**
	 * Reposts itself once a second while the service is playing. The chain ends when playback
	 * stops, the seek bar is cleared in onStop, or the service reference is gone.
	 */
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
						// A position of -1 is passed to setProgress, which clamps it to the bar's
						// minimum.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
