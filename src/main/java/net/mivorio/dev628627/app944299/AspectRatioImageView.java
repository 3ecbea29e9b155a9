/*
 * Measures an ImageView so its drawable keeps its proportions, with XML attributes choosing which
 * side follows the other. The constructor reads a mode bit set, an optional ancestor id and two
 * ratios once; onMeasure first caps the offered content size by a fraction of that ancestor's
 * size, then sizes the view from the drawable's intrinsic dimensions, falling back to normal
 * ImageView measuring when a needed size is missing.
 */
package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Use xml defined values
        TypedArray a = context.obtainStyledAttributes(attrs, CustomAttrs.Styleable.AspectRatioImageView, defStyle, 0);
		int mode = a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);
        // Mode bit 1 makes the height follow the width, and bit 2 makes the width follow the
        // height; a mode of 3 sets both and fits the drawable inside the available box, and 0
        // leaves measuring to ImageView.
        this.adjustHeight = (mode & 0x01) == 0x01;
		this.adjustWidth = (mode & 0x02) == 0x02;
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
	}

	/**
	 * Sets the View's bounds preserving the view's aspect ratio.
	 *
	 * @param widthMeasureSpec  horizontal space requirements as imposed by the
	 *                          parent
	 * @param heightMeasureSpec vertical space requirements as imposed by the
	 *                          parent
	 * @see android.view.View#onMeasure(int, int)
	 */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The ancestor is searched only when some ratio differs from 1, so a target with both
		// ratios at 1 applies no cap.
		if ((targetViewId != View.NO_ID) && ((this.widthRatio != 1) || (this.heightRatio != 1))) {
			View target;
			ViewParent parent = this.getParent();
			// Walk up the ancestors looking for the view the ratios relate to
			while (parent instanceof View) {
				target = (View) parent;
				if (target.getId() == targetViewId) {
					ViewGroup.LayoutParams params = target.getLayoutParams();
					if (params != null) {
						double maxWidth, maxHeight;

						// A positive layout size is a fixed dimension; otherwise (match_parent,
						// wrap_content or 0) the target's last measured size is used. Example:
						// target width 400, widthRatio 0.5 and horizontal padding 20 give maxWidth
						// 180, so an offered content width of 280 shrinks to 180.
						if (params.width > 0) {
							maxWidth = (params.width * this.widthRatio) - hPadding;
						} else {
							maxWidth = (target.getMeasuredWidth() * this.widthRatio) - hPadding;
						}
						if (params.height > 0) {
							maxHeight = (params.height * this.heightRatio) - vPadding;
						} else {
							maxHeight = (target.getMeasuredHeight() * this.heightRatio) - vPadding;
						}
						// A cap of zero or less, as from a target not yet measured, leaves the
						// offered size unchanged.
						if ((maxWidth > 0) && (width > maxWidth))
							width = maxWidth;
						if ((maxHeight > 0) && (height > maxHeight))
							height = maxHeight;
					}
					// Only the nearest ancestor with the id is used; if none matches, the loop
					// ends at the root with no cap.
					break;
				}
				parent = target.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (adjustHeight && adjustWidth) {
				// Adjust both to keep aspect ration and fit into space
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				double scale;
				if ((dWidth > 0) && (dHeight > 0)) {
					double xScale = Math.abs(width / dWidth);
					double yScale = Math.abs(height / dHeight);
					// Taking the smaller scale fits the whole drawable in the box. Example: a
					// 100x50 drawable in 180x200 gives scales 1.8 and 4, so 1.8 and a content size
					// of 180x90, with padding added back and +0.5 rounding to the nearest pixel.
					scale = Math.min(xScale, yScale);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((dWidth * scale) + 0.5) + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) ((dHeight * scale) + 0.5) + vPadding, MeasureSpec.EXACTLY)
					);
					return;
				}
			} else if (adjustHeight) {
				// Adjust height to keep aspec ratio
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth > 0) {
					double scaledHeight = width * drawable.getIntrinsicHeight() / dWidth;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5 + width) + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (0.5 + scaledHeight) + vPadding, MeasureSpec.EXACTLY)
					);
					return;
				}
			} else if (adjustWidth) {
				// Adjust width to keep aspect ratio
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight > 0) {
					double scaledWidth = height * drawable.getIntrinsicWidth() / dHeight;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5 + scaledWidth) + hPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
					return;
				}
			}
		}

		// Reached with no drawable, with mode 0, or when a needed intrinsic dimension is zero or
		// negative, as for drawables without an intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
