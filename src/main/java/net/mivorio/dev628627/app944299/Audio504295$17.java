package net.mivorio.dev628627.app944299;

/**
 * Runs once track info for val$i is fetched. It closes dialog 3 and opens edit dialog 2 prefilled
 * with the item's data.
 */
final class Audio504295$17 implements LoadCallback
{
    final Audio504295 this$0;
    final AudioItem val$i;

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio504295.access$5400(this$0);
        this$0.trackInfoTitle = val$i.title;
        // A null trackinfo still opens the editor. The fields are cleared so values from an
        // earlier edit do not show up.
        if (trackinfo != null)
        {
            this$0.trackInfoYear = trackinfo.year;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
        } else
        {
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        // The shoutcast section stays empty, because tags carry none.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$i.description;
        Audio504295.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio504295.access$5600(this$0);
        this$0.showDialog(2);
    }

    Audio504295$17(Audio504295 audio504295, AudioItem audioitem)
    {
        this$0 = audio504295;
        val$i = audioitem;
    }
}
