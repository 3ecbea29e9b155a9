/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message
 * on the Audio504276 screen.
 */
package net.mivorio.dev628627.app944299;

import android.widget.Toast;

final class Audio504276_TrackInfoFailureRunnable implements Runnable {
    final Audio504276 audio;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio504276_TrackInfoFailureRunnable(final Audio504276 audio) {
        this.audio = audio;
    }
}
