package net.mivorio.dev628627.app944299;

import android.content.Context;

/**
 * The app's name for texts such as the share text: its index is the string resource that the manifest labels
 * the app with.
 */
final class AppNames {
	private AppNames() {
	}

	/**
	 * Returns labelRes, which is 0 when the manifest label is a literal string and not a resource
	 * reference.
	 */
	static int getIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int index) {
		return context.getString(index);
	}
}
