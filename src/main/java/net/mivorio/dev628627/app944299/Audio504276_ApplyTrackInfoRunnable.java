/*
 * Fills the track info fields of Audio504276 from an AudioItem alone: it closes dialog 3, resets
 * lookup and scroll, copies the item's title and description, blanks artist, album, year and
 * SHOUTcast, refreshes the views, then opens dialog 2.
 */
package net.mivorio.dev628627.app944299;

final class Audio504276_ApplyTrackInfoRunnable implements Runnable {
    final Audio504276 audio;
    final AudioItem item;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio504276.clearTrackInfoLookup(this.audio);
        Audio504276.resetTrackInfoScroll(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio504276.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    Audio504276_ApplyTrackInfoRunnable(final Audio504276 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
