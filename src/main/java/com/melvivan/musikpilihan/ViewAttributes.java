package com.melvivan.musikpilihan;

/**
 * Attribute sets that the app's custom views read.
 */
final class ViewAttributes
{
	static final class Styleables
	{
		/** aspectDriver, heightRatio, referenceView, widthRatio: the indexes AspectRatioImageView reads. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
