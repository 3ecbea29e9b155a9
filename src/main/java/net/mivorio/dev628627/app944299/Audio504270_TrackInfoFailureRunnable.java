/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the track
 * info fields as they were.
 */
package net.mivorio.dev628627.app944299;

import android.widget.Toast;

final class Audio504270_TrackInfoFailureRunnable implements Runnable {
    final Audio504270 outer;
    
    Audio504270_TrackInfoFailureRunnable(Audio504270 audio) {
        this.outer = audio;
    }
    
    @Override
	public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
