package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
	/**
	 * The order fixes the indices: getPrimaryColor reads 0, getSecondaryColor 1.
	 */
	private static final int[] STYLE_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

	private ThemeUtils() {
	}

	/**
	 * Returns the colour that the theme attribute {@code attr} holds, or 0 when the theme lacks it.
	 */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A colour given by reference, such as a selector, is loaded from resources; an inline
		// colour is already in data.
		if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT) {
			return context.getResources().getColor(value.resourceId, context.getTheme());
		}
		return value.data;
	}

	/**
	 * Returns the resource (such as a style) that the theme attribute {@code attr} points to, or 0 when the theme
	 * lacks it.
	 */
	static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Reads the primary and secondary text colours of the style {@code styleRes}; hand the result to
	 * {@link #getPrimaryColor} or {@link #getSecondaryColor}, which recycle it.
	 */
	static TypedArray obtainStyle(Context context, int styleRes) {
		return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
	}

	/** The style's primary text colour, or 0 when it has none. */
	static int getPrimaryColor(TypedArray style) {
		int color = style.getColor(0, 0);
		// Recycled here, so each obtainStyle result serves exactly one of the two getters; calling
		// both reads a recycled array.
		style.recycle();
		return color;
	}

	/** The style's secondary text colour, or {@code primaryColor} when it has none. */
	static int getSecondaryColor(TypedArray style, int primaryColor) {
		int color = style.getColor(1, primaryColor);
		style.recycle();
		return color;
	}
}
