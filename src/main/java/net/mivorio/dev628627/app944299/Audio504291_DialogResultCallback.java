package net.mivorio.dev628627.app944299;

/**
 * Track-info listener bound to one audio item. It shows the fetched info on the activity.
 */
final class Audio504291_DialogResultCallback
    implements DialogController.DialogCallback
{
    Audio504291_DialogResultCallback(Audio504291 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult info)
    {
        // The result is passed through unchanged with this callback's item. A null info is not
        // checked here.
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onLookupFailed(String url, int code)
    {
        // Only codes -1 and -3 keep the failed URL in lastBadUrl; -2 and any other code are
        // ignored.
        switch(code)
        {
        // -2 shares the default branch, so it behaves like any unknown code.
        case -2:
        default:
            break;

        case -3:
        case -1:
            outer.lastBadUrl = url;
            break;
        }
    }

    final AudioItem item;
    final Audio504291 outer;
}
