/*
 * Stand-in for the ad banner: ads are not rebuilt, so the screens' ad slot (contentAdLayout) stays
 * empty. load and refresh do nothing else.
 */
package com.melvivan.musikpilihan;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBanner
{
	static void load(Activity activity, LinearLayout container)
	{
	}

	static void refresh()
	{
	}
}
