/*
 * Handles a finished track metadata lookup: it closes the getting-track-info dialog, clears the
 * lookup, copies the title and description from the item and the artist, album and year from the
 * metadata, then refreshes the views and shows the track-info dialog.
 */
package net.mivorio.dev628627.app944299;

final class Audio504291_TrackInfoLoadCallback
    implements LoadCallback
{
    Audio504291_TrackInfoLoadCallback(Audio504291 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackMetadata)
    {
        outer.removeDialog(Audio504291.DIALOG_GETTING_TRACK_INFO);
        Audio504291.clearTrackInfoLookup(outer);
        outer.trackTitle = item.title;
        // Null metadata gives blank artist, album and year, so the dialog still opens with the
        // item's own title and description.
        if(trackMetadata != null)
        {
            outer.trackArtist = trackMetadata.artist;
            outer.trackAlbum = trackMetadata.album;
            outer.trackYear = trackMetadata.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The dialog is shown only after every field is set, so it never shows the values from the
        // previous track.
        Audio504291.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // The scroll is reset after the fields are set and just before the dialog is shown.
        Audio504291.resetTrackInfoScroll(outer);
        outer.showDialog(Audio504291.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio504291 outer;
}
