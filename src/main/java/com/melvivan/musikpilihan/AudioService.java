package com.melvivan.musikpilihan;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import java.io.File;

/**
 * Plays the current item of the playlist it was handed with one MediaPlayer: a bundled asset of the
 * playlist's folder, a remote file from its downloaded copy in the cache service, or a remote file
 * or live stream from its URL. Screens bind it with the START
 * action, start it with the actions its getters return, and follow it through its broadcasts.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	private static final String ACTION = "com.melvivan.musikpilihan.audio.action.";
	private static final String BROADCAST = "com.melvivan.musikpilihan.broadcast.";
	private static final String EXTRA = "com.melvivan.musikpilihan.extra.";

	/** The index a playlist handed over with autoplay on starts at. */
	public int startIndex;

	// Read by the screens' background tasks too.
	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	private volatile boolean prepared;
	private volatile boolean fromCache;
	private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoPlay;
	private int playerType;
	private MediaPlayer player;
	private AudioCacheService audioCacheService;

	private final ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		Playlist list = playlist;
		if (getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", list != null ? list.getCurrentIndex() : -1);
			// Paused on the asked track: carry on from where it stopped.
			if (state == PlaybackState.Paused && list != null && list.isValidIndex(index)
				&& AudioItem.areSame(list.getItem(index), currentItem))
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				play(index);
			}
		}
		else if (getPauseAction().equals(action))
		{
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
			stopSelf();
		}
		else if (getNextAction().equals(action) && list != null)
		{
			list.advance(Playlist.AdvanceReason.MANUAL);
			play(list.getCurrentIndex());
		}
		else if (getPreviousAction().equals(action) && list != null)
		{
			list.previous();
			play(list.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		unbindService(cacheServiceConnection);
		super.onDestroy();
	}

	/** Releases the current player and prepares the playlist's item at index. */
	private void play(int index)
	{
		Playlist list = playlist;
		if (list == null || !list.isValidIndex(index))
		{
			return;
		}
		release();
		list.setCurrentIndex(index);
		AudioItem item = list.getItem(index);
		currentItem = item;
		sendBroadcast(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		fromCache = false;
		try
		{
			if (item.isAsset())
			{
				// The asset path is folder + "/" + uri, or the uri alone when the list has no folder.
				String folder = list.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else
			{
				// A downloaded copy plays without the network.
				AudioCacheService cache = audioCacheService;
				String path = cache != null && item.isCacheable() && cache.isCached(item.uri) ? cache.getLocalPath(item.uri) : null;
				fromCache = path != null && new File(path).exists();
				player.setDataSource(fromCache ? path : item.uri);
			}
			player.prepareAsync();
		}
		catch (Exception e)
		{
			fail(e.toString());
		}
	}

	private void stop()
	{
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	/** Stops, then sends the message: the Stopped broadcast would blank it if it came after. */
	private void fail(String message)
	{
		stop();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void release()
	{
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	/** The state is also written into the playlist, whose rows show it. */
	private void setState(PlaybackState newState)
	{
		state = newState;
		Playlist list = playlist;
		if (list != null)
		{
			list.playerState = newState;
		}
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
			.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private Intent broadcast(String name)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist's repeat mode decides: the same track, the next one, or stop at the end. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Playlist list = playlist;
		if (list == null)
		{
			stop();
			return;
		}
		Playlist.RepeatMode mode = getRepeatMode();
		int index = list.getCurrentIndex();
		if (mode != Playlist.RepeatMode.ONE_TRACK)
		{
			list.advance(Playlist.AdvanceReason.MANUAL);
		}
		if (mode == Playlist.RepeatMode.OFF && list.getCurrentIndex() == index)
		{
			stop();
		}
		else
		{
			play(list.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The same object is kept, so the screen and the service see each other's changes. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (autoPlay)
		{
			play(startIndex);
		}
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	/** A track is prepared, so its duration and position can be read. */
	public boolean hasTrack()
	{
		return prepared;
	}

	/** The current track comes from the network rather than from the app's assets or the cache. */
	public boolean isStreaming()
	{
		AudioItem item = currentItem;
		return item != null && !item.isAsset() && !fromCache;
	}

	/** Milliseconds, -1 when no track is prepared. */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, -1 when no track is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms)
	{
		if (prepared)
		{
			player.seekTo(ms);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	/** The item being prepared or played, or null. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The current item's title (its uri when it has none), or the no_track text when idle. */
	public String getNowPlayingText()
	{
		AudioItem item = currentItem;
		if (item == null)
		{
			return getString(R.string.no_track);
		}
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/** The playlist's mode, or the last one set when the playlist has none. */
	public Playlist.RepeatMode getRepeatMode()
	{
		Playlist list = playlist;
		return list != null && list.repeatMode != null ? list.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		Playlist list = playlist;
		if (list != null)
		{
			list.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		Playlist list = playlist;
		return list != null && list.shuffleMode != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** With autoplay on, a playlist handed over starts at startIndex by itself. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}
}
