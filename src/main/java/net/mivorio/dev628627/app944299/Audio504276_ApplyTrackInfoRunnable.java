package net.mivorio.dev628627.app944299;

final class Audio504276_ApplyTrackInfoRunnable implements Runnable {
    final Audio504276 audio;
    final AudioItem item;

    /**
     * Fallback when track info is unavailable. It fills dialog 2 with the item's own title and
     * description and leaves the other fields empty.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio504276.clearTrackInfoLookup(this.audio);
        Audio504276.resetTrackInfoScroll(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        final Audio504276 audio = this.audio;
        final String empty = "";
        audio.trackInfoArtist = empty;
        this.audio.trackInfoAlbum = empty;
        this.audio.trackInfoYear = empty;
        this.audio.trackInfoShoutcast = empty;
        this.audio.trackInfoDescription = this.item.description;
        Audio504276.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    Audio504276_ApplyTrackInfoRunnable(final Audio504276 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
}
