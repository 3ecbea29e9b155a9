package net.mivorio.dev628627.app944299;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio504291_TrackInfoFailureRunnable
    implements Runnable
{
    Audio504291_TrackInfoFailureRunnable(Audio504291 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio504291 outer;
}
