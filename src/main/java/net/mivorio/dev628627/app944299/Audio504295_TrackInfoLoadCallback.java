package net.mivorio.dev628627.app944299;

/**
 * Runs once track info for the item is fetched. It closes dialog 3 and opens the track info dialog 2 filled
 * with the item's data.
 */
final class Audio504295_TrackInfoLoadCallback implements LoadCallback
{
    final Audio504295 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio504295.DLG_STATUS);
        Audio504295.clearTrackInfoLookup(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the sheet. The fields are cleared so values from an
        // earlier track do not show up.
        if (trackInfo != null)
        {
            audio.trackInfoYear = trackInfo.year;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
        } else
        {
            audio.trackInfoYear = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        // The shoutcast section stays empty, because tags carry none.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio504295.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Here the scroll is reset after the views are refreshed. The fallback runnable resets it
        // before the fields are set.
        Audio504295.resetTrackInfoScroll(audio);
        audio.showDialog(Audio504295.DLG_INFO);
    }

    Audio504295_TrackInfoLoadCallback(Audio504295 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
