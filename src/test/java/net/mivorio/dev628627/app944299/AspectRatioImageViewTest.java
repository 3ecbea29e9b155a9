/*
 * Measures AspectRatioImageView under Robolectric with a 100 by 50 drawable, so every expected
 * size follows a 2:1 width-to-height ratio. The view is built from an attribute set that names its
 * aspect mode and, optionally, a target view with width and height ratios. It is then measured
 * with exact specs and its measured size is checked.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * A null targetView leaves out all three target attributes, so widthRatio and heightRatio are
	 * set only when a target is named.
	 */
	private static AspectRatioImageView view(Activity activity, String mode, String targetView, String widthRatio,
			String heightRatio) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		if (targetView != null) {
			builder.addAttribute(R.attr.targetView, targetView)
					.addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.heightRatio, heightRatio);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		image.setImageDrawable(drawable);
		return image;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void heightFollowsWidthWidthFollowsHeightAndBothFit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// In height mode the width spec is kept and the height follows it, 300 / 2 = 150, even
		// though the height spec allows 1000.
		AspectRatioImageView height = view(activity, "height", null, null, null);
		height.measure(exactly(300), exactly(1000));
		assertEquals(300, height.getMeasuredWidth());
		assertEquals(150, height.getMeasuredHeight());

		// In width mode the height is kept and the width follows it, 40 * 2 = 80.
		AspectRatioImageView width = view(activity, "width", null, null, null);
		width.measure(exactly(1000), exactly(40));
		assertEquals(80, width.getMeasuredWidth());
		assertEquals(40, width.getMeasuredHeight());

		// With both modes, a 200 by 200 box holds the 2:1 image as 200 by 100.
		AspectRatioImageView both = view(activity, "height|width", null, null, null);
		both.measure(exactly(200), exactly(200));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void targetViewCapsTheSizeByItsRatios() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout target = new FrameLayout(activity);
		target.setId(R.id.toolbar);
		target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// The expected width of 200 is the 400-wide target times widthRatio 0.5, which is less
		// than the 300 spec, and the height of 100 is half of that by the image's ratio.
		AspectRatioImageView both = view(activity, "height|width", "@id/toolbar", "0.5", "1.0");
		target.addView(both);

		both.measure(exactly(300), exactly(300));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}
}
