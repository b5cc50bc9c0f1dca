package com.melvivan.musikpilihan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate sets the subclass's content view and puts the layout's
 * toolbar up as the action bar, with Up only when a parent screen is reachable. Once the subclass
 * has been created, the toolbar's colours go to onToolbarSwatchReady.
 */
public abstract class AndromoActivity
	extends AppCompatActivity
{
	/**
	 * Finds a parent screen to go up to: one of the classes that getParentClassNamesArray names,
	 * other than the activity itself, that is an activity of this app.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String navigationStyle)
		{
			for(String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				if(name.equals(activity.getClass().getName()))
					continue;
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return true;
				}
				catch(PackageManager.NameNotFoundException e) {
					// Not an activity of this app.
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The subclass's onCreate has run, so the views that onToolbarSwatchReady paints exist. The
	 * swatch is the toolbar's background colour and the text colour that of its theme; -1 stands
	 * for none.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null && isToolbarEnabled()) {
			int swatch = toolbar.getBackground() instanceof ColorDrawable ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
			onToolbarSwatchReady(swatch, ThemeAttrs.getPrimaryTextColor(toolbar.getContext()));
		}
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Called by the subclasses' onCreateOptionsMenu(Menu) once they have filled the menu; the base
	 * adds no items of its own.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens that may be this one's parent. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * swatchRgb colours the controls and titleTextColor tints them; -1 means none.
	 */
	protected abstract void onToolbarSwatchReady(int swatchRgb, int titleTextColor);

	/**
	 * The long-press entries of groups 11 to 19 that every screen offers for a cacheable track. Download
	 * and cancel follow the track's cache state (none while the cache service is not bound); pause and
	 * stop only the current track of the list the service plays, and resume in place of play when it is
	 * paused.
	 */
	protected static void addCacheEntries(Menu menu, int index, String uri, AudioCacheService cacheService,
		boolean current, boolean paused)
	{
		CacheItem cacheItem = cacheService != null && cacheService.containsItem(uri) ? cacheService.getItem(uri) : null;
		boolean downloaded = cacheItem != null && cacheItem.downloaded;
		if (cacheItem != null && cacheItem.state == CacheItem.CacheState.DOWNLOADING)
		{
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		}
		else if (!downloaded)
		{
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
		}
		if (paused)
		{
			menu.add(15, index, 0, R.string.audio_context_menu_resume);
		}
		else
		{
			menu.add(14, index, 0, R.string.audio_context_menu_play);
		}
		if (current)
		{
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, index, 0, R.string.audio_context_menu_start_over);
		if (downloaded)
		{
			menu.add(19, index, 0, R.string.audio_context_menu_delete_file);
		}
	}
}
