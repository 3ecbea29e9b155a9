package net.mivorio.dev628627.app944299;

/**
 * Success path of the track-info load for one item. A null TrackInfo is accepted and means no info
 * was found.
 */
final class Audio504276_TrackInfoLoadCallback implements LoadCallback {
    final Audio504276 audio;
    final AudioItem item;

    /**
     * Dialog 3 is closed before dialog 2 opens. Missing track info is shown as empty artist, album
     * and year, not null.
     */
    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio504276.clearTrackInfoLookup(this.audio);
        // The title always comes from the item, never from the fetched info.
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The SHOUTcast details are always cleared, even when track info was found.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio504276.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        // Here the scroll reset comes after the views are refreshed, while the apply runnable
        // resets before setting the fields.
        Audio504276.resetTrackInfoScroll(this.audio);
        this.audio.showDialog(2);
    }

    Audio504276_TrackInfoLoadCallback(final Audio504276 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
