/*
 * Fills the outer activity's track fields from the item alone, with artist, album, year and the
 * Shoutcast field blanked, and shows the track-info dialog after closing the getting-track-info
 * dialog and clearing the lookup.
 */
package net.mivorio.dev628627.app944299;

final class Audio504291_ApplyTrackInfoRunnable
    implements Runnable
{
    Audio504291_ApplyTrackInfoRunnable(Audio504291 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio504291.DIALOG_GETTING_TRACK_INFO);
        Audio504291.clearTrackInfoLookup(outer);
        Audio504291.resetTrackInfoScroll(outer);
        // resetTrackInfoScroll runs before these fields are set; showDialog below, through
        // onPrepareDialog, is what shows the new values.
        outer.trackTitle = item.title;
        // Blanked rather than left alone, so values from an earlier track never show with this
        // item's title.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio504291.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio504291.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio504291 outer;
}
