package com.melvivan.musikpilihan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures of audioservice.md §3; the playback issue writes the behaviour.
public class AudioService extends Service
{
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	public int startIndex;

	@Override
	public IBinder onBind(Intent intent) { return null; }

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public PlaybackState getState() { return PlaybackState.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isPreparing() { return false; }
	public boolean hasTrack() { return false; }
	public boolean isStreaming() { return false; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int ms) { }
	public AudioItem getCurrentItem() { return null; }
	public String getNowPlayingText() { return ""; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public void setAutoPlay(boolean autoPlay) { }
	public String getPlayAction() { return null; }
	public String getPauseAction() { return null; }
	public String getStopAction() { return null; }
	public String getNextAction() { return null; }
	public String getPreviousAction() { return null; }
}
