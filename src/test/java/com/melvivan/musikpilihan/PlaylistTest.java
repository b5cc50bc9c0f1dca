/*
 * Exercises Playlist and AudioItem under Robolectric, building most lists through the playlist
 * helper, which feeds parallel arrays to PlaylistExpander. The tests cover indexing, stepping
 * under each repeat and shuffle mode, the three ways of comparing lists, parcelling an item, a
 * PlaylistLoader save and load, lists built from a screen's resource arrays, and a cancelled
 * expander. The tests share no state. Within the loader test, save must write t.json before load
 * can read it back in the same application context.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist playlist(String id, String... files)
	{
		String[] titles = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "T" + i;
			types[i] = files[i].startsWith("http") ? "remote" : "asset";
		}
		return new Playlist.PlaylistExpander(id, "n").expand(files, titles, titles, types).build();
	}

	@Test
	public void itemsAndCurrentIndex()
	{
		Playlist list = playlist("Audio271466/p", "a.wav", "http://h/b.wav", "c.wav");
		// The folder is the part of the id before the slash. A fresh list has index -1 and no
		// current item, and indexes outside 0..size-1 give null rather than throwing.
		assertEquals("Audio271466", list.folder);
		assertEquals(3, list.size());
		assertEquals(-1, list.getCurrentIndex());
		assertNull(list.getCurrentItem());
		assertNull(list.getItem(-1));
		assertNull(list.getItem(3));
		assertNull(list.getUri(3));
		assertEquals("http://h/b.wav", list.getUri(1));
		assertTrue(list.getItem(1).isRemote());
		assertTrue(list.getItem(0).isAsset());

		list.setCurrentIndex(2);
		assertTrue(list.isCurrentIndex(2));
		assertEquals("c.wav", list.getCurrentItem().uri);
		assertFalse(list.isValidIndex(3));
		assertTrue(list.isValidIndex(0));
	}

	@Test
	public void repeatModesAndSteps()
	{
		Playlist list = playlist("p", "a", "b", "c");
		// previous() from -1 lands on 0. Under the default mode, advancing from the last index
		// stays at 2. Under ONE_TRACK a manual step still moves, here from 2 to 1. Under
		// ALL_TRACKS, stepping wraps both ways: 2 advances to 0, and 0 goes back to 2.
		list.previous();
		assertEquals(0, list.getCurrentIndex());
		list.advance(Playlist.AdvanceReason.MANUAL);
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, list.getCurrentIndex());
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals("OFF stops at the end", 2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.previous();
		assertEquals("a manual step leaves ONE_TRACK", 1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shuffleMakesAPlayOrderAndKeepsTheItems()
	{
		Playlist list = playlist("p", "a", "b", "c", "d", "e", "f");
		AudioItem first = list.getItem(0);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle() changes only the play order: item 0 is still the same object. Six manual
		// advances visit six distinct indexes, so the order is a permutation of 0..5. Back under
		// SEQUENTIAL, the step from 3 goes to 4 by position, whatever order the shuffle left.
		list.shuffle();
		assertSame(first, list.getItem(0));
		Set<Integer> visited = new HashSet<Integer>();
		for (int i = 0; i < 6; i++) {
			list.advance(Playlist.AdvanceReason.MANUAL);
			visited.add(list.getCurrentIndex());
		}
		assertEquals("each track once", 6, visited.size());

		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		list.setCurrentIndex(3);
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(4, list.getCurrentIndex());
	}

	@Test
	public void theThreeComparisonsAndIndexOf()
	{
		// sameId shares the id but not the tracks, and reversed has the same tracks in the other
		// order under another id. The asserts fix the relations: matches compares ids, and
		// hasSameTracks ignores order and id. Both give false for null, and sameAs is false even
		// for a list with the same id.
		Playlist list = playlist("p", "a", "b");
		Playlist sameId = playlist("p", "x");
		Playlist reversed = playlist("q", "b", "a");

		assertTrue(list.sameAs(list));
		assertFalse(list.sameAs(sameId));
		assertTrue(list.matches(sameId));
		assertFalse(list.matches(reversed));
		assertFalse(list.matches(null));
		assertTrue(list.hasSameTracks(reversed));
		assertFalse(list.hasSameTracks(sameId));
		assertFalse(list.hasSameTracks(null));

		// reversed item 0 is "b" titled T0, while in list "b" sits at 1 titled T1. indexOf by uri
		// therefore finds 1, but indexOf by item fails on the title. A third list in the original
		// order gives "b" titled T1, which is found at 1.
		AudioItem copy = reversed.getItem(0);
		assertEquals("found by uri", 1, list.indexOf(copy.uri));
		assertEquals("the title differs", -1, list.indexOf(copy));
		assertEquals(1, list.indexOf(playlist("r", "a", "b").getItem(1)));
		assertEquals(-1, list.indexOf("z"));
	}

	@Test
	public void audioItemEqualityTypesAndParcel()
	{
		// Of the three types, only remote and stream count as remote, only remote is cacheable and
		// only stream is live.
		Playlist list = new Playlist.PlaylistExpander("p", null).expand(new String[] { "a.wav", "http://h/b.wav", "http://h/stream" },
			new String[] { "A", "B", "S" }, new String[] { "", "", "" }, new String[] { "asset", "remote", "stream" }).build();
		AudioItem asset = list.getItem(0), remote = list.getItem(1), stream = list.getItem(2);
		assertFalse(asset.isRemote() || asset.isCacheable() || asset.type.isLive());
		assertTrue(remote.isRemote() && remote.isCacheable() && !remote.type.isLive());
		assertTrue(stream.isRemote() && !stream.isCacheable() && stream.type.isLive());

		remote.artist = "Ar";
		remote.album = "Al";
		remote.year = "1999";
		// The parcel is rewound to position 0 before reading, so the read starts at the written
		// item. The copy is a new object equal by isSameAs and hashCode, with artist, album and
		// year carried over, since changing year alone breaks isSameAs.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(remote, 0);
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertNotSame(remote, back);
		assertTrue(back.isSameAs(remote));
		assertEquals(AudioItem.TrackType.REMOTE, back.type);
		assertEquals(remote.hashCode(), back.hashCode());

		back.year = "2000";
		assertFalse(back.isSameAs(remote));
		assertFalse(remote.isSameAs(null));
		assertFalse(remote.isSameAs(AudioItem.empty()));
		assertFalse(AudioItem.areSame(remote, null));
		// areSame treats two nulls as the same, but a null and an item as different.
		assertTrue(AudioItem.areSame(null, null));
		assertNotEquals(asset, stream);
	}

	@Test
	public void loaderRoundTripAndCancel() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist list = playlist("Audio271487/p", "a", "http://h/b");
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Taken before save, so the timestamp the loader reads back must lie between this moment
		// and the check.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(list).save(context, "t.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "t.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist back = loader.toPlaylist(context);
		assertTrue(back.matches(list) && back.hasSameTracks(list));
		assertEquals(list.getItem(1), back.getItem(1));
		assertEquals("Audio271487", back.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);

		// With the state set to CANCELLED before load, load returns normally and the loader stays
		// cancelled, but toPlaylist throws IOException instead of building a list.
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		cancelled.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		cancelled.load(context, "t.json");
		assertTrue(cancelled.isCancelled());
		try {
			cancelled.toPlaylist(context);
			fail("a cancelled load read the file");
		}
		catch (IOException expected) {
		}
	}

	@Test
	public void listsFromTheScreensArrays()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The answer comes from each screen's resource arrays: the 271466 arrays are expandable
		// and the 271476 ones are not.
		assertTrue(Playlist.isExpandable(context, R.array.Audio271466_track_types, R.array.Audio271466_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio271476_track_types, R.array.Audio271476_track_files));

		// The id is set after construction, and build takes the folder from its first part. The
		// result has three items, the first an asset and the third live.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.id = "Audio271476/playlist_754665_591227_271476";
		Playlist list = builder.fromResources(context, R.array.Audio271476_track_files, R.array.Audio271476_track_titles,
			R.array.Audio271476_track_descriptions, R.array.Audio271476_track_types).build();
		assertEquals(3, list.size());
		assertEquals("Audio271476", list.folder);
		assertEquals("lunch_break.wav", list.getUri(0));
		assertTrue(list.getItem(0).isAsset());
		assertTrue(list.getItem(2).type.isLive());
	}

	@Test
	public void expanderCancelStays()
	{
		// A new expander is pending. After cancel, expand adds nothing and build still returns a
		// list, of size zero.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "n");
		assertTrue(expander.isPending());
		expander.cancel();
		expander.expand(new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" });
		assertTrue(expander.isCancelled());
		assertEquals(0, expander.build().size());
	}
}
