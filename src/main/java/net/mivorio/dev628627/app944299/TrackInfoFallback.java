/*
 * Shows the track info dialog from the item alone: it closes the loading dialog, clears the lookup
 * and scroll state, sets title and description from the item, blanks the other fields, refreshes
 * the views and opens the dialog.
 */
package net.mivorio.dev628627.app944299;

final class TrackInfoFallback implements Runnable {
    private final Audio504227 audio;
    private final AudioItem item;

    TrackInfoFallback(Audio504227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio504227.LOADING_TRACK_INFO_DIALOG);
        Audio504227.clearTrackInfoLookup(audio);
        Audio504227.resetTrackInfoScroll(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio504227.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio504227.TRACK_INFO_DIALOG);
    }
}
