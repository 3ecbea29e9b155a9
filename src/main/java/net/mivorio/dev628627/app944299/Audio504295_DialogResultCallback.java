/*
 * Forwards dialog outcomes for one AudioItem to its Audio504295: a result goes to showTrackInfo
 * with that item, and a failed lookup may record its URL in lastBadUrl.
 */
package net.mivorio.dev628627.app944299;

final class Audio504295_DialogResultCallback implements DialogController.DialogCallback
{
    final AudioItem item;
    final Audio504295 audio;

    @Override
    public final void onResult(DialogResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupFailed(String url, int code)
    {
        switch (code)
        {
        default:
            return;

        // Only failure codes -1 and -3 keep the URL. Every other code discards it.
        case -3:
        case -1:
            audio.lastBadUrl = url;
            return;
        }
    }

    Audio504295_DialogResultCallback(Audio504295 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
