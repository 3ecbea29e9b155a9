package net.mivorio.dev628627.app944299;

import android.content.Context;

/**
 * Stand-in for the analytics service: it sends nothing and only keeps whether analytics is enabled.
 */
public final class Analytics {
	private static volatile boolean enabled;

	private Analytics() {
	}

	public static void enable(Context context) {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
