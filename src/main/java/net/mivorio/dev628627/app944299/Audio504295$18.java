package net.mivorio.dev628627.app944299;

/**
 * Fallback that opens the info dialog with only the item's title and description. Unlike the
 * loaded path, access$5600 runs before the fields are set.
 */
final class Audio504295$18
    implements Runnable
{
    final Audio504295 this$0;
    final AudioItem val$i;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio504295.access$5400(this$0);
        Audio504295.access$5600(this$0);
        this$0.trackInfoTitle = val$i.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$i.description;
        Audio504295.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio504295$18(Audio504295 audio504295, AudioItem audioitem)
    {
        this$0 = audio504295;
        val$i = audioitem;
    }
}
