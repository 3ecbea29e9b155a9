package net.mivorio.dev628627.app944299;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched. The 1 is Toast.LENGTH_LONG.
 */
final class Audio504295$19
    implements Runnable
{
    final Audio504295 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio504295$19(Audio504295 audio504295)
    {
        this$0 = audio504295;
    }
}
