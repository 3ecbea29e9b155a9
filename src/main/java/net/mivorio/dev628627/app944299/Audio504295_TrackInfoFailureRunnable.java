package net.mivorio.dev628627.app944299;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched. The 1 is Toast.LENGTH_LONG.
 */
final class Audio504295_TrackInfoFailureRunnable
    implements Runnable
{
    final Audio504295 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio504295_TrackInfoFailureRunnable(Audio504295 audio)
    {
        this.audio = audio;
    }
}
