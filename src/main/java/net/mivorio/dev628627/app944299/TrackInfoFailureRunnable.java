/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev628627.app944299;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Activity audio;

	TrackInfoFailureRunnable(Activity audio) {
		this.audio = audio;
	}

	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
