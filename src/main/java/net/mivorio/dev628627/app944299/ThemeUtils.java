package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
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
		if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT) {
			return context.getResources().getColor(value.resourceId, context.getTheme());
		}
		return value.data;
	}
}
