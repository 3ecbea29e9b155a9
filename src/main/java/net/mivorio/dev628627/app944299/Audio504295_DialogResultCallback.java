package net.mivorio.dev628627.app944299;

/**
 * Dialog callback bound to one AudioItem. It passes the dialog result back to the outer activity.
 */
final class Audio504295_DialogResultCallback implements DialogController.DialogCallback
{
    final AudioItem item;
    final Audio504295 audio;

    @Override
    public final void onResult(DialogResult dialogresult)
    {
        audio.showTrackInfo(item, dialogresult);
    }

    @Override
    public final void onButtonClicked(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only button codes -1 and -3 keep the typed text. These match DialogInterface's positive
        // and neutral buttons. Every other button discards it.
        case -3:
        case -1:
            audio.lastBad7Html = s;
            return;
        }
    }

    Audio504295_DialogResultCallback(Audio504295 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
