/*
 * Checks that AspectRatioImageView sizes itself from its drawable's 2:1 shape along the side its
 * aspectDriver attribute names, and that a referenceView with width and height ratios caps it
 * further. Each view is built from a Robolectric attribute set, given the 200x100 drawable, and
 * measured with AT_MOST specs, so it may come out smaller than the space offered.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/** A 200x100 drawable. */
	private static Drawable drawable()
	{
		// A plain ColorDrawable reports -1 as its intrinsic size, so both sides are overridden to
		// give the view a shape to keep.
		ColorDrawable drawable = new ColorDrawable(0xff336699) {
			@Override public int getIntrinsicWidth() { return 200; }
			@Override public int getIntrinsicHeight() { return 100; }
		};
		return drawable;
	}

	private static AspectRatioImageView view(Activity activity, String driver, String ratio)
	{
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.aspectDriver, driver);
		// With no ratio, referenceView and the ratios stay unset, and only the drawable's shape
		// and the offered space limit the view.
		if (ratio != null) {
			// This id has to match the one given to the FrameLayout in the capped case, or the
			// view finds no reference.
			builder.addAttribute(R.attr.referenceView, "@android:id/content")
				.addAttribute(R.attr.widthRatio, ratio)
				.addAttribute(R.attr.heightRatio, ratio);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(drawable());
		return view;
	}

	private static void measure(View view, int width, int height)
	{
		// AT_MOST makes both sizes upper bounds, which lets the view pick a smaller side to keep
		// the drawable's shape.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void sizesItselfToTheDrawablesAspectRatio()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Width drives: 300 wide times 100/200 gives the asserted 150 high.
		AspectRatioImageView widthDriven = view(activity, "width", null);
		measure(widthDriven, 300, 1000);
		assertEquals(150, widthDriven.getMeasuredHeight());

		// Height drives: 300 high times 200/100 gives 600 wide, which fits inside the 1000
		// offered.
		AspectRatioImageView heightDriven = view(activity, "height", null);
		measure(heightDriven, 1000, 300);
		assertEquals(600, heightDriven.getMeasuredWidth());

		// Both may drive within 300x300: keeping 300 wide needs only 150 high, so the view comes
		// out 300x150.
		AspectRatioImageView both = view(activity, "width|height", null);
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// Capped by half of the reference ancestor's fixed size of 200x200.
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(android.R.id.content);
		reference.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
		// A ratio of 0.5 against the 200x200 reference allows at most 100x100, so width 100 gives
		// height 50 at the 2:1 shape.
		AspectRatioImageView capped = view(activity, "width|height", "0.5");
		// Added as a child so the reference FrameLayout sits among the view's ancestors when it is
		// measured.
		reference.addView(capped);
		measure(capped, 300, 300);
		assertEquals(100, capped.getMeasuredWidth());
		assertEquals(50, capped.getMeasuredHeight());
	}
}
