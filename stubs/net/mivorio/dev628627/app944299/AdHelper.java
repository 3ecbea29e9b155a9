package net.mivorio.dev628627.app944299;

import android.content.Context;

/**
 * Stand-in for the ad service: it loads and shows no ads.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void init(Context context) {
	}
}
