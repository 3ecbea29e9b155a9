package net.mivorio.dev628627.app944299;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    private final Audio504227 audio;

    TrackInfoFailureRunnable(Audio504227 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(0x3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
