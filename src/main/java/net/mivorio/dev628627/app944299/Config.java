package net.mivorio.dev628627.app944299;

import android.os.Environment;

/**
 * What the device allows the app to do.
 */
final class Config {
	private Config() {
	}

	/**
	 * Downloads are cached in the app's folder on external storage (AudioCacheMap.getFolderPath), so only while
	 * that storage is mounted.
	 */
	static boolean canCache() {
		// Checked on each call, since the storage can be unmounted while the app runs.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
