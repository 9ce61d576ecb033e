/*
 * Builds AspectRatioImageView from attribute sets, gives it a 200x100 drawable (a 2:1 shape),
 * measures it under chosen specs and compares the "WxH" result. drivenBy names the sides the view
 * may derive, and parentView with widthRatio and heightRatio caps the view at a fraction of a
 * named ancestor's size.
 */
package com.draderen.falloutboyofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * How AspectRatioImageView measures itself from its attributes and its drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(String drivenBy, boolean drawable, String... cap)
	{
		AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
		if (drivenBy != null)
			attributes.addAttribute(R.attr.drivenBy, drivenBy);
		if (cap.length > 0)
			attributes.addAttribute(R.attr.parentView, "@id/tracks").addAttribute(R.attr.widthRatio, cap[0])
					.addAttribute(R.attr.heightRatio, cap[1]);
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
		if (drawable)
		{
			ShapeDrawable shape = new ShapeDrawable();
			shape.setIntrinsicWidth(200);
			shape.setIntrinsicHeight(100);
			view.setImageDrawable(shape);
		}
		return view;
	}

	private static String measure(ImageView view, int width, int height)
	{
		// AT_MOST on both sides, as wrap_content inside a bounded parent gives.
		return measure(view, width, height, MeasureSpec.AT_MOST);
	}

	private static String measure(ImageView view, int width, int height, int mode)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesItselfFromTheDrawable()
	{
		// A width of 400 gives a height of 200, which fits within 300. At 800x300 the width would
		// need a height of 400, so the height of 300 leads and the width becomes 600.
		assertEquals("400x200", measure(view("width|height", true), 400, 300));
		assertEquals("600x300", measure(view("width|height", true), 800, 300));
		// One side is given (match_parent), the other derived from it.
		assertEquals("300x150", measure(view("width", true), 300, 1000, MeasureSpec.EXACTLY));
		// A height of 120 gives a width of 240.
		assertEquals("240x120", measure(view("height", true), 1000, 120, MeasureSpec.EXACTLY));
	}

	@Test
	public void isCappedByTheNamedAncestor()
	{
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.tracks);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = view("width|height", true, "0.5", "1.0");
		ancestor.addView(view);
		// The cap is half of the 400-wide ancestor and all of its 400 height, so 200x400. At 2:1
		// that yields 200x100, even though the spec allows 1000.
		assertEquals("200x100", measure(view, 1000, 1000));

		// No ancestor up to the window's root has the ID: the spec limits stay.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView unnamed = view("width|height", true, "0.5", "1.0");
		activity.setContentView(unnamed);
		assertEquals("400x200", measure(unnamed, 400, 300));
	}

	@Test
	public void measuresAsAPlainImageViewWithoutDrawableOrFlag()
	{
		ImageView plain = new ImageView(RuntimeEnvironment.getApplication());
		plain.setImageDrawable(view(null, true).getDrawable());
		// With no drivenBy flag, the result matches a plain ImageView that holds the same
		// drawable.
		assertEquals(measure(plain, 400, 300), measure(view(null, true), 400, 300));
		// With sides to derive but no drawable, the view measures 0x0.
		assertEquals("0x0", measure(view("width|height", false), 400, 300));
	}
}
