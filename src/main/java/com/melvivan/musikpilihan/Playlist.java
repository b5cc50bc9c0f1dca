package com.melvivan.musikpilihan;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current index and the shuffle and repeat modes that move it. The list
 * object is shared by a screen and the audio service, so both see the same index and modes.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum LoadMode { AUTOMATIC }
	public enum AdvanceReason { MANUAL }

	/** The track-type word of a remote extended-M3U playlist, whose entries replace it when expanded. */
	private static final String EXPANDABLE_TYPE = "playlist";

	/**
	 * Saves a playlist to, and loads it from, a JSON file in the app's private files:
	 * {"timestamp": ms of the save, "playlist": {...}}. load reads the file and its timestamp;
	 * toPlaylist then builds the list from it.
	 */
	public static class PlaylistLoader
	{
		public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		public long timestamp;

		private Playlist playlist;
		private JSONObject body;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException. Reading stops, leaving nothing loaded,
		 * as soon as the state is CANCELLED.
		 */
		public void load(Context ctx, String filename) throws IOException
		{
			if(isCancelled()) {
				return;
			}
			state = FileState.RUNNING;
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(filename), "UTF-8"))) {
				StringBuilder text = new StringBuilder();
				String line;
				while((line = reader.readLine()) != null) {
					if(isCancelled()) {
						return;
					}
					text.append(line).append('\n');
				}
				JSONObject file = new JSONObject(text.toString());
				timestamp = file.getLong("timestamp");
				body = file.getJSONObject("playlist");
				state = FileState.FINISHED;
			}
			catch(JSONException je) {
				state = FileState.FAILED;
				throw new IOException(filename + " is not a saved playlist", je);
			}
			catch(IOException ie) {
				state = FileState.FAILED;
				throw ie;
			}
		}

		/**
		 * Writes the playlist stamped with the current time.
		 */
		public void save(Context ctx, String filename) throws IOException
		{
			state = FileState.RUNNING;
			try(OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
				long now = System.currentTimeMillis();
				JSONObject file = new JSONObject();
				file.put("timestamp", now);
				file.put("playlist", playlist.toJson());
				out.write(file.toString().getBytes("UTF-8"));
				timestamp = now;
				state = FileState.FINISHED;
			}
			catch(JSONException je) {
				state = FileState.FAILED;
				throw new IOException("Cannot write " + filename, je);
			}
			catch(IOException ie) {
				state = FileState.FAILED;
				throw ie;
			}
		}

		public Playlist toPlaylist(Context ctx) throws IOException
		{
			if(body == null) {
				throw new IOException("No playlist was loaded");
			}
			try {
				return fromJson(body);
			}
			catch(JSONException je) {
				throw new IOException("Cannot read the saved playlist", je);
			}
		}

		public boolean isCancelled() { return state == FileState.CANCELLED; }
		public boolean hasFailed() { return state == FileState.FAILED; }
		public boolean isRunning() { return state == FileState.RUNNING; }
		public boolean isPending() { return state == FileState.PENDING; }
	}

	/**
	 * Builds a playlist from the four parallel arrays of a screen: track files, titles,
	 * descriptions and types. Expanding fetches each remote playlist track over HTTP and puts its
	 * entries in its place as remote tracks; the other tracks are kept as they are.
	 */
	public static class PlaylistExpander
	{
		public String id, name, ownerClassName;
		public String description, author, version, category;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.FileState state = PlaylistLoader.FileState.PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Context ctx)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources resources = ctx.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Runs on the caller's thread and stops early once cancelled. A playlist that cannot be
		 * fetched fails the expansion, and build() then returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = PlaylistLoader.FileState.RUNNING;
			for(int i = 0; i < files.length && !cancelled; i++) {
				if(EXPANDABLE_TYPE.equals(trackTypes[i])) {
					try {
						addEntries(files[i]);
					}
					catch(IOException ie) {
						Log.w("Playlist", "Cannot fetch the playlist " + files[i], ie);
						state = PlaylistLoader.FileState.FAILED;
						return this;
					}
				}
				else {
					items.add(track(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.US))));
				}
			}
			state = PlaylistLoader.FileState.FINISHED;
			return this;
		}

		/**
		 * Adds the entries of the extended M3U file at playlistUrl: "#EXTINF:seconds,Title"
		 * lines name the entry on the next line. Relative entries are resolved against the
		 * playlist's URL.
		 */
		private void addEntries(String playlistUrl) throws IOException
		{
			URL base = new URL(playlistUrl);
			HttpURLConnection connection = (HttpURLConnection)base.openConnection();
			try {
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
				}
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
					String title = null;
					String line;
					while(!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if(line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							title = comma >= 0 ? line.substring(comma + 1).trim() : null;
						}
						else if(line.length() > 0 && !line.startsWith("#")) {
							items.add(track(new URL(base, line).toString(), title, null, AudioItem.TrackType.REMOTE));
							title = null;
						}
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		/**
		 * The folder of the assets is the part of the id before "/".
		 */
		public Playlist build()
		{
			if(state == PlaylistLoader.FileState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = (id != null && id.indexOf('/') >= 0) ? id.substring(0, id.indexOf('/')) : null;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.version = version;
			playlist.category = category;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		/** Once cancelled, an expander stays cancelled. */
		public void cancel() { cancelled = true; }
		public boolean isCancelled() { return cancelled; }
		public boolean isRunning() { return state == PlaylistLoader.FileState.RUNNING; }
		public boolean isPending() { return state == PlaylistLoader.FileState.PENDING; }
	}

	public String id, name, folder, ownerClassName;
	public String description, author, version, category;
	public LoadMode loadMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** The shuffled play order: indexes into items. */
	private int[] order;

	/**
	 * True when the track types hold a remote playlist, which must be expanded over the network.
	 */
	public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId)
	{
		return Arrays.asList(ctx.getResources().getStringArray(trackTypesResId)).contains(EXPANDABLE_TYPE);
	}

	public static void sync()
	{
	}

	private static AudioItem track(String uri, String title, String description, AudioItem.TrackType type)
	{
		AudioItem item = new AudioItem();
		item.uri = uri;
		item.title = title;
		item.description = description;
		item.type = type;
		return item;
	}

	public int size() { return items.size(); }

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() { return currentIndex; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	public void setCurrentIndex(int index) { currentIndex = index; }
	public boolean isCurrentIndex(int index) { return index == currentIndex; }
	public int indexOf(AudioItem item) { return items.indexOf(item); }

	public int indexOf(String uri)
	{
		for(int i = 0; i < items.size(); i++) {
			if(uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws a new random play order. The items keep their indexes; only previous and advance
	 * follow the order, while the mode is SHUFFLE.
	 */
	public void shuffle()
	{
		List<Integer> indexes = new ArrayList<Integer>();
		for(int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		order = new int[indexes.size()];
		for(int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	public void previous()
	{
		step(-1);
	}

	public void advance(AdvanceReason reason)
	{
		step(1);
	}

	/**
	 * Moves the current index one place along the play order. At either end ALL_TRACKS wraps
	 * around and the other modes stay on the last track reached; a manual step leaves ONE_TRACK.
	 * With no current track, the first of the order becomes current.
	 */
	private void step(int delta)
	{
		int count = items.size();
		if(count == 0) {
			return;
		}
		if(shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != count)) {
			shuffle();
		}
		int[] sequence = (shuffleMode == ShuffleMode.SHUFFLE) ? order : null;
		int position = -1;
		for(int i = 0; i < count && position == -1; i++) {
			if((sequence != null ? sequence[i] : i) == currentIndex) {
				position = i;
			}
		}
		if(position == -1) {
			position = 0;
		}
		else if(position + delta >= 0 && position + delta < count) {
			position += delta;
		}
		else if(repeatMode == RepeatMode.ALL_TRACKS) {
			position = (position + delta + count) % count;
		}
		currentIndex = (sequence != null) ? sequence[position] : position;
	}

	/** Identity: the very same list object. */
	public boolean sameAs(Object other) { return this == other; }

	/** The same playlist: the same id, whatever the tracks. */
	public boolean matches(Playlist other)
	{
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** The same tracks, in any order. */
	public boolean hasSameTracks(Playlist other)
	{
		return other != null && size() == other.size() && uris().equals(other.uris());
	}

	private HashSet<String> uris()
	{
		HashSet<String> uris = new HashSet<String>();
		for(AudioItem item : items) {
			uris.add(item.uri);
		}
		return uris;
	}

	private JSONObject toJson() throws JSONException
	{
		JSONArray tracks = new JSONArray();
		for(AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
				.put("description", item.description).put("album", item.album).put("artist", item.artist)
				.put("year", item.year).put("type", nameOf(item.type)));
		}
		return new JSONObject().put("id", id).put("name", name).put("folder", folder)
			.put("ownerClassName", ownerClassName).put("description", description).put("author", author)
			.put("version", version).put("category", category).put("loadMode", nameOf(loadMode))
			.put("shuffleMode", nameOf(shuffleMode)).put("repeatMode", nameOf(repeatMode)).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.folder = json.optString("folder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.version = json.optString("version", null);
		playlist.category = json.optString("category", null);
		playlist.loadMode = valueOf(LoadMode.class, json.optString("loadMode", null));
		playlist.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode", null));
		playlist.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode", null));
		JSONArray tracks = json.getJSONArray("tracks");
		for(int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = track(track.optString("uri", null), track.optString("title", null),
				track.optString("description", null), valueOf(AudioItem.TrackType.class, track.optString("type", null)));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			playlist.items.add(item);
		}
		return playlist;
	}

	private static String nameOf(Enum<?> value)
	{
		return value != null ? value.name() : null;
	}

	private static <E extends Enum<E>> E valueOf(Class<E> type, String name)
	{
		return name != null ? Enum.valueOf(type, name) : null;
	}
}
