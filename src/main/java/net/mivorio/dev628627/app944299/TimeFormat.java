package net.mivorio.dev628627.app944299;

import java.util.Locale;

/** Formats a time in milliseconds as the screens show it: minutes and seconds, "m:ss". */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int milliseconds) {
		// Truncates and never caps minutes: 61999 gives "1:01", 3600000 gives "60:00".
		int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
