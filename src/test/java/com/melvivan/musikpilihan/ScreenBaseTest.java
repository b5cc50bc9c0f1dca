/*
 * Checks the shared screen base and PlaylistAdapter through TestScreen, a minimal AndromoActivity
 * that records in calls the toolbar colours the base hands it and the taps and long presses the
 * adapter forwards. Robolectric's setup() runs onCreate, so the colour entry is in calls before a
 * test reads it. The adapter test measures and lays out the recycler by hand so that rows exist.
 * TimeFormat's minutes:seconds text is checked separately.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest
{
	/** A screen that logs what the base and the adapter hand it. */
	public static class TestScreen extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
		/**
		 * When non-null, replaces the resource array in getParentClassNamesArray, letting a test
		 * choose the class names that isParentReachable checks.
		 */
		String[] parents;
		/**
		 * Set only at the end of onCreate and written into the swatch entry, so "true" there shows
		 * the colours arrived after onCreate finished.
		 */
		boolean created;
		final List<String> calls = new ArrayList<String>();

		@Override public void onCreate(Bundle state) { super.onCreate(state); setToolbarTitle(R.string.Audio271466_activity_title); created = true; }
		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override protected boolean isToolbarEnabled() { return true; }
		/**
		 * With the names "", the screen itself and a class that does not exist, the test expects
		 * false. The single Audio271476 name gives true.
		 */
		@Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override public String[] getParentClassNamesArray() { return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes); }
		@Override protected String getActivityTitleForAnalytics() { return null; }
		@Override protected String getActivityTypeForAnalytics() { return null; }
		/**
		 * Both colours are logged in hex, so the expected entry reads ff3f51b5 for the opaque
		 * toolbar colour and ffffffff for white text.
		 */
		@Override protected void onToolbarSwatchReady(int swatch, int text) { calls.add(created + " swatch " + Integer.toHexString(swatch) + " " + Integer.toHexString(text)); }
		@Override public void onItemClick(int position) { calls.add("click " + position); }
		@Override public void onCreateItemContextMenu(ContextMenu menu, int position) { calls.add("menu " + position); }
	}

	@Test
	public void timeFormatShowsMinutesAndSeconds()
	{
		// Negative times show as 0:00, and 9999 ms shows 0:09 because seconds are cut off, not
		// rounded. Minutes are not folded into hours, so 4,500,000 ms is 75:00.
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("0:09", TimeFormat.format(9999));
		assertEquals("1:05", TimeFormat.format(65000));
		assertEquals("75:00", TimeFormat.format(4500000));
	}

	@Test
	public void baseSetsUpTheToolbarWithoutUpAndHandsItsColours()
	{
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.Audio271466_activity_title), toolbar.getTitle().toString());
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Toolbar: colorPrimary under the dark toolbar theme, white text.
		assertEquals("[true swatch ff3f51b5 ffffffff]", screen.calls.toString());
		// Keeps the colour's RGB and replaces its alpha: 0xff112233 becomes 0xb3112233.
		assertEquals(0xb3112233, ThemeAttrs.getInactiveColor(toolbar.getContext(), 0xff112233));
		assertTrue(screen.onCreateOptionsMenu(screen.getMenuInflater(), new RoboMenu(screen), false));

		screen.parents = new String[] { "", TestScreen.class.getName(), "com.melvivan.musikpilihan.NoSuchScreen" };
		assertFalse(screen.isParentReachable());
		screen.parents = new String[] { "com.melvivan.musikpilihan.Audio271476" };
		assertTrue(screen.isParentReachable());
	}

	@Test
	public void adapterShowsRowsAndForwardsTapsAndLongPresses()
	{
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		Playlist playlist = new Playlist.PlaylistExpander("Audio271466/list", "list").expand(new String[] { "a.wav", "b.wav" },
			new String[] { "Alpha", "Beta" }, new String[] { "", "About beta" }, new String[] { "asset", "asset" }).build();
		// Item 1 is current and paused, so only its row shows a state icon, the pause drawable.
		// Row 0's icon is INVISIBLE rather than GONE, and its empty description is GONE.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlaybackState.Paused;
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(screen));
		PlaylistAdapter adapter = new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio271466);
		list.setAdapter(adapter);
		// RecyclerView creates child views only after measure and layout, so the list is laid out
		// before its children are counted. It is laid out again after setPlaylist(null) to drop
		// them.
		layout(list);
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("Alpha", text(first, R.id.title));
		assertEquals(View.GONE, first.findViewById(R.id.description).getVisibility());
		assertEquals("About beta", text(second, R.id.description));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.state).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.state).getVisibility());
		assertEquals(R.drawable.ic_pause_24dp, shadowOf(((android.widget.ImageView) second.findViewById(R.id.state)).getDrawable()).getCreatedFromResId());

		screen.calls.clear();
		// The click on row 1 reaches onItemClick with 1, and the long press on row 0 reaches
		// onCreateItemContextMenu with 0. getItem past the end gives null.
		second.performClick();
		first.performLongClick();
		assertEquals("[click 1, menu 0]", screen.calls.toString());
		assertEquals("Beta", adapter.getItem(1).title);
		assertEquals(null, adapter.getItem(2));

		adapter.setPlaylist(null);
		layout(list);
		assertEquals(0, list.getChildCount());
	}

	private static void layout(View view)
	{
		// Exact 480 by 800 specs leave room for both rows.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
