package com.melvivan.musikpilihan;

import android.content.Context;

/**
 * The app's name, which the share text falls back to when a track has no text of its own.
 */
final class AppUtils
{
	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	static int getAppNameResId(Context ctx)
	{
		return ctx.getApplicationInfo().labelRes;
	}

	/**
	 * The app's name: the string resId names, or the app's label when resId is not a resource id.
	 */
	static String getAppName(Context ctx, int resId)
	{
		if(resId > 0)
			return ctx.getString(resId);
		return String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
	}
}
