/*
 * Reads the player type from the default shared preferences, giving STREAM when the setting is
 * unset.
 */
package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/** The podcast settings, in the app's default preferences. */
public final class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		// A stored name that is no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
