package net.mivorio.dev628627.app944299;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web addresses in whatever app handles them.
 */
final class UrlOpener {
	private UrlOpener() {
	}

	/**
	 * Starts ACTION_VIEW for {@code url}; throws ActivityNotFoundException when no app can show it.
	 */
	static void open(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Without an activity there is no task to start in, and startActivity requires this
			// flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
