package net.mivorio.dev628627.app944299;

/**
 * Dialog callback bound to one AudioItem. It passes the dialog result back to the outer activity.
 */
final class Audio504295$16 implements DialogController.DialogCallback
{
    final AudioItem val$i;
    final Audio504295 this$0;

    @Override
    public final void onResult(DialogResult dialogresult)
    {
        this$0.showTrackInfo(val$i, dialogresult);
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
            this$0.lastBad7Html = s;
            return;
        }
    }

    Audio504295$16(Audio504295 audio504295, AudioItem audioitem)
    {
        this.this$0 = audio504295;
        this.val$i = audioitem;
    }
}
