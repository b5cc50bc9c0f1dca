package com.melvivan.musikpilihan;

import android.content.Context;

import java.io.IOException;

// SKELETON: signatures of playlist.md §1; the playlist issue writes the behaviour.
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum LoadMode { AUTOMATIC }
	public enum AdvanceReason { MANUAL }

	public static class PlaylistLoader
	{
		public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		public long timestamp;

		public PlaylistLoader() { }
		public PlaylistLoader(Playlist playlist) { }
		public void load(Context ctx, String filename) throws IOException { }
		public void save(Context ctx, String filename) throws IOException { }
		public Playlist toPlaylist(Context ctx) throws IOException { return null; }
		public boolean isCancelled() { return state == FileState.CANCELLED; }
		public boolean hasFailed() { return state == FileState.FAILED; }
		public boolean isRunning() { return state == FileState.RUNNING; }
		public boolean isPending() { return state == FileState.PENDING; }
	}

	public static class PlaylistExpander
	{
		public String id, name, ownerClassName;
		public String description, author, version, category;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		public PlaylistExpander(Context ctx) { }
		public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }
		public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) { return this; }
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
		public Playlist build() { return null; }
		public void cancel() { }
		public boolean isCancelled() { return false; }
		public boolean isRunning() { return false; }
		public boolean isPending() { return false; }
	}

	public String id, name, folder, ownerClassName;
	public String description, author, version, category;
	public LoadMode loadMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playerState;

	public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) { return false; }
	public static void sync() { }
	public int size() { return 0; }
	public AudioItem getItem(int index) { return null; }
	public String getUri(int index) { return null; }
	public int getCurrentIndex() { return -1; }
	public AudioItem getCurrentItem() { return null; }
	public boolean isValidIndex(int index) { return false; }
	public void setCurrentIndex(int index) { }
	public boolean isCurrentIndex(int index) { return false; }
	public int indexOf(AudioItem item) { return -1; }
	public int indexOf(String uri) { return -1; }
	public void shuffle() { }
	public void previous() { }
	public void advance(AdvanceReason reason) { }
	public boolean sameAs(Object other) { return false; }
	public boolean matches(Playlist other) { return false; }
	public boolean hasSameTracks(Playlist other) { return false; }
}
