package com.melvivan.musikpilihan;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: colours, the styles that attributes point to, and the text colours of a
 * theme such as the toolbar's.
 */
final class ThemeAttrs
{
	/** The text colour used when a theme gives none, as the screens start with. */
	private static final int DEFAULT_TEXT_COLOR = 0xdfffffff;

	/**
	 * The colour the context's theme gives attr, or 0 when the theme does not set it.
	 */
	static int resolveColor(Context ctx, int attr)
	{
		return color(ctx, attr, 0);
	}

	/**
	 * The resource that attr points to in the context's theme (a style, say), or 0 when unset.
	 */
	static int resolveResourceId(Context ctx, int attr)
	{
		TypedArray values = ctx.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/**
	 * The context seen through the theme themeResId, such as the toolbar's theme.
	 */
	static Context getThemedContext(Context ctx, int themeResId)
	{
		return new ContextThemeWrapper(ctx, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	static int getPrimaryTextColor(Context themed)
	{
		return color(themed, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
	}

	/**
	 * activeColor as the theme's secondary text shows it: its colour with the secondary text's
	 * alpha. activeColor itself when the theme has no secondary text colour.
	 */
	static int getInactiveColor(Context themed, int activeColor)
	{
		int secondary = color(themed, android.R.attr.textColorSecondary, activeColor);
		return (secondary & 0xff000000) | (activeColor & 0x00ffffff);
	}

	private static int color(Context ctx, int attr, int defaultColor)
	{
		TypedArray values = ctx.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
