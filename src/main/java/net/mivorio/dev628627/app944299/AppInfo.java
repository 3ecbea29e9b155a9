package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The app's version name from its package info, or "" when the package manager does not know it.
	 */
	static String getVersion(Context context) {
		// versionName can be null when the manifest sets none, so callers always get a string and
		// never null.
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
