/*
 * Checks the app's views and its Glide setup. AspectRatioImageView sizes one side from its
 * drawable's ratio, capped by a fraction of a named ancestor. MaxTextureSizeLinearLayout records
 * the canvas's bitmap limits on its first draw and then stops drawing. The track list drops its
 * adapter when detached, and Glide is set to decode ARGB_8888.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's views and its Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Measures a view with the attributes (flags, and an ancestor 400 by 400 at the given ratio) in a 300 by 300 box. */
	private View measure(String flags, String widthRatio, boolean withDrawable) {
		// The view is capped by the widthRatio fraction of the ancestor named by relativeTo, here
		// the FrameLayout given the id recycler below.
		AttributeSet attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatio, flags)
				.addAttribute(R.attr.relativeTo, "@id/recycler")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(context, attributes);
		if (withDrawable) {
			ShapeDrawable drawable = new ShapeDrawable();
			// A 200 by 100 drawable, a ratio of 2 to 1, which every expected size in the two tests
			// follows.
			drawable.setIntrinsicWidth(200);
			drawable.setIntrinsicHeight(100);
			view.setImageDrawable(drawable);
		}
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.recycler);
		// Only layout params give the ancestor its 400 by 400 size; it is never measured itself.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		// Both sides are exact at 300, so any other size comes from the view's own rule.
		int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(exactly300, exactly300);
		return view;
	}

	private static String size(View view) {
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewSizesOneSideFromItsDrawable() {
		// Width 300 gives height 150; height 300 gives width 600; with both flags the height is
		// taken from the width; with no drawable the 300 by 300 spec stands.
		assertEquals("300x150", size(measure("heightFromWidth", "1", true)));
		assertEquals("600x300", size(measure("widthFromHeight", "1", true)));
		assertEquals("300x150", size(measure("heightFromWidth|widthFromHeight", "1", true)));
		assertEquals("300x300", size(measure("heightFromWidth", "1", false)));
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsAncestor() {
		// Half of the ancestor's 400 caps the width at 200, so the height is 100.
		assertEquals("300x100", size(measure("heightFromWidth", "0.5", true)));
		// With both flags, the capped 200 also becomes the measured width, where heightFromWidth
		// alone kept 300.
		assertEquals("200x100", size(measure("heightFromWidth|widthFromHeight", "0.5", true)));
	}

	@Test
	public void theTrackListDropsItsAdapterWhenDetachedAndTheRootDrawsOnce() {
		Audio310119 activity = new Host().start();
		RecyclerView list = activity.findViewById(R.id.recycler);
		ViewGroup root = (ViewGroup) list.getParent();
		assertTrue(root instanceof MaxTextureSizeLinearLayout);
		// The root still draws until its first pass has read the canvas limits.
		assertFalse(root.willNotDraw());
		View screen = activity.getWindow().getDecorView();
		// Drawing the whole screen into a software bitmap is that first pass, after which the root
		// stops drawing.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(root.willNotDraw());

		assertNotNull(list.getAdapter());
		// Detaching the list is what clears its adapter.
		root.removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void theTextureLimitsComeFromAHardwareCanvas() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
		// An anonymous canvas reporting hardware acceleration and fixed limits, so onDraw has
		// limits to record.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		// The limits are kept in static fields of TextureLimits, shared by every layout in the
		// process.
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void glideDecodesArgb8888() {
		// Reads Glide's private decodeFormat field by reflection, since the test has no other way
		// to see the format the app's module chose.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(context), "decodeFormat"));
	}
}
