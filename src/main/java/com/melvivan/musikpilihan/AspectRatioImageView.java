/*
 * An ImageView that measures itself so its drawable keeps its intrinsic aspect ratio. The
 * constructor reads three things from styled attributes: a bitmask saying whether width, height or
 * both drive the size, an optional ancestor view id, and fractions of that ancestor's size that
 * act as caps. onMeasure takes the measure spec sizes minus padding and, when an ancestor is
 * configured, caps them by that ancestor. It then scales the drawable into that space and hands
 * EXACTLY specs to super.onMeasure. With no drawable, no driving flag or a non-positive intrinsic
 * dimension, it measures like a plain ImageView.
 */
package com.melvivan.musikpilihan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
	extends ImageView
{
	/**
	 * Decoded from the low two bits of styled attribute 0; when both are set, the drawable is
	 * fitted inside the available box.
	 */
	private final boolean widthDriven, heightDriven;
	/**
	 * Id of an ancestor whose size caps the available space, or View.NO_ID to skip that lookup.
	 */
	private final int referenceViewId;
	/**
	 * Fractions of the reference ancestor's width and height, read from attributes 3 and 1 with a
	 * default of 1.0; when both are 1.0 the ancestor is never consulted.
	 */
	private final double widthRatio, heightRatio;

	/**
	 * Initialize with Context and AttributeSet.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Initialize with Context, AttributeSet and style.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Attributes are read by position in the styleable array: 0 is the flags, 1 the height
		// ratio, 2 the reference id and 3 the width ratio.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ViewAttributes.Styleables.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the first attribute: width drives the size; bit 2: height drives it
        widthDriven = ((styledAttributes.getInt(0, 0) & 1) == 1);
        heightDriven = ((styledAttributes.getInt(0, 0) & 2) == 2);

        referenceViewId = styledAttributes.getResourceId(
        	2,
        	View.NO_ID
        );

        widthRatio = styledAttributes.getFloat(
        	3,
        	1.0f
        );

        heightRatio = styledAttributes.getFloat(
        	1,
        	1.0f
        );

        // Must come after the last read, because a recycled TypedArray can no longer be used.
        styledAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);

		final double paddedWidth, paddedHeight, horizontalPadding, verticalPadding;
		horizontalPadding  = (getPaddingLeft() + getPaddingRight());
		verticalPadding    = (getPaddingTop() + getPaddingBottom());
		// The spec mode is not consulted, so the size is taken as-is whether the mode is EXACTLY,
		// AT_MOST or UNSPECIFIED.
		paddedWidth        = (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		paddedHeight       = (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);

		double testWidth   = paddedWidth;
		double testHeight  = paddedHeight;
		if((referenceViewId != View.NO_ID) && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			ViewGroup.LayoutParams layoutParams;
			double maxWidth, maxHeight;
			View parent = (View) getParent();
			// Walks up the parent chain and stops at the first ancestor whose id matches; no match
			// leaves the uncapped sizes.
			while(parent != null) {
				if(parent.getId() == referenceViewId) {
					layoutParams = parent.getLayoutParams();
					if(layoutParams != null) {
						// A positive layout width is used directly; MATCH_PARENT, WRAP_CONTENT or
						// 0 fall back to the measured width. For example, a width of 600 with
						// ratio 0.5 and 20 of padding gives a maxWidth of 280.
						if(layoutParams.width > 0)
							maxWidth = ((double) layoutParams.width * widthRatio) - horizontalPadding;
						else
							maxWidth = ((double) parent.getMeasuredWidth() * widthRatio) - horizontalPadding;

						if(layoutParams.height > 0)
							maxHeight = ((double) layoutParams.height * heightRatio) - verticalPadding;
						else
							maxHeight = ((double) parent.getMeasuredHeight() * heightRatio) - verticalPadding;

						// A cap applies only when it is positive and smaller than the padded size,
						// so it can shrink the space but never grow it.
						testHeight = (((maxHeight > 0.0d) && (paddedHeight > maxHeight)) ? maxHeight : paddedHeight);
						testWidth  = (((maxWidth  > 0.0d) && (paddedWidth  > maxWidth))  ? maxWidth  : paddedWidth);
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if(drawable != null) {
			// Fit inside the box. For example, a 400x200 drawable in a 300x300 space gives ratios
			// 0.75 and 1.5; the smaller, 0.75, yields 300x150, and padding is added back.
			if(widthDriven && heightDriven) {
				// These locals shadow the ratio fields inside this block.
				final double drawableWidth, drawableHeight, finalRatio, widthRatio, heightRatio;
				drawableWidth  = (double) drawable.getIntrinsicWidth();
				drawableHeight = (double) drawable.getIntrinsicHeight();

				// Intrinsic sizes are -1 for drawables without one, such as colour drawables, so
				// they take the default measurement.
				if((drawableWidth > 0.0d) && (drawableHeight > 0.0d)) {
					widthRatio     = Math.abs(testWidth / drawableWidth);
					heightRatio    = Math.abs(testHeight / drawableHeight);
					finalRatio     = Math.min(widthRatio, heightRatio);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							((int) ((drawableWidth  * finalRatio) + 0.5d) + (int) horizontalPadding),
							MeasureSpec.EXACTLY
						),
						MeasureSpec.makeMeasureSpec(
							((int) ((drawableHeight * finalRatio) + 0.5d) + (int) verticalPadding),
							MeasureSpec.EXACTLY
						)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(widthDriven) {
				double drawableWidth   = (double) drawable.getIntrinsicWidth();

				if(drawableWidth > 0.0d) {
					// The caller's width spec passes through unchanged and only the height is
					// derived: testWidth 300 with a 400x200 drawable gives 150 plus vertical
					// padding. A reference cap therefore affects only the height here.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							((int) ((testWidth * drawable.getIntrinsicHeight() / drawableWidth) + 0.5d) + (int)verticalPadding),
							MeasureSpec.EXACTLY
						)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(heightDriven) {
				double drawableHeight  = (double) drawable.getIntrinsicHeight();

				if(drawableHeight > 0.0d) {
					// Mirror of the width-driven case: the height spec is kept and the width is
					// scaled from testHeight.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							((int) ((drawable.getIntrinsicWidth() * testHeight / drawableHeight) + 0.5d) + (int) horizontalPadding),
							MeasureSpec.EXACTLY
						),
						heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
