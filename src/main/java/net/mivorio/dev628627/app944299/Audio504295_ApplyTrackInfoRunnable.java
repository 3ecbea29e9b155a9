package net.mivorio.dev628627.app944299;

/**
 * Fallback that opens the info dialog with only the item's title and description. Unlike the
 * loaded path, resetTrackInfoScroll runs before the fields are set.
 */
final class Audio504295_ApplyTrackInfoRunnable
    implements Runnable
{
    final Audio504295 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // The status dialog is removed before the info dialog is shown.
        audio.removeDialog(Audio504295.DLG_STATUS);
        Audio504295.clearTrackInfoLookup(audio);
        Audio504295.resetTrackInfoScroll(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio504295.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio504295.DLG_INFO);
    }

    Audio504295_ApplyTrackInfoRunnable(Audio504295 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
