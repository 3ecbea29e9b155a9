package net.mivorio.dev628627.app944299;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The cache settings that the screens' cache sync reads, from the app's default preferences.
 */
final class CachePrefs {
	private CachePrefs() {
	}

	/**
	 * Whether downloaded files are kept in the cache; when not, the sync lets their entries go.
	 */
	static boolean keepDownloads() {
		// Both settings are true when the user has never set them.
		return preferences().getBoolean("keep_downloads", true);
	}

	/**
	 * Whether queued downloads are started again when a screen syncs its list.
	 */
	static boolean autoDownload() {
		return preferences().getBoolean("auto_download", true);
	}

	private static SharedPreferences preferences() {
		// Read on each call, so a changed setting applies at the next sync.
		return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext());
	}
}
