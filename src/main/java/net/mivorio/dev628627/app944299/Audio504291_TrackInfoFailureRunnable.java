package net.mivorio.dev628627.app944299;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not
 * be fetched.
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
        // Only the progress dialog is closed. The track fields and showingTrackInfo keep their
        // values.
        outer.removeDialog(Audio504291.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio504291 outer;
}
