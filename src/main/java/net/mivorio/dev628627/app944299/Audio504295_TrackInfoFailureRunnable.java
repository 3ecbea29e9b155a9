package net.mivorio.dev628627.app944299;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio504295_TrackInfoFailureRunnable
    implements Runnable
{
    final Audio504295 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(Audio504295.DLG_STATUS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio504295_TrackInfoFailureRunnable(Audio504295 audio)
    {
        this.audio = audio;
    }
}
