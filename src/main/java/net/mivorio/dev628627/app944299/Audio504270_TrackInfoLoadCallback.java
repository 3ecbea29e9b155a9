/*
 * Finishes a track info lookup for one item: it closes dialog 3, clears the pending lookup, fills
 * the outer activity's track info fields and shows dialog 2. Title and description always come
 * from the item, while artist, album and year come from the loaded track when there is one.
 * Shoutcast is always blanked, and the views are refreshed before the scroll is reset and the
 * dialog opens.
 */
package net.mivorio.dev628627.app944299;

final class Audio504270_TrackInfoLoadCallback implements LoadCallback {
    final Audio504270 outer;
    final AudioItem item;
    
    Audio504270_TrackInfoLoadCallback(Audio504270 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
    
    @Override
	public void onLoaded(TrackInfo track) {
        this.outer.removeDialog(3);
        Audio504270.clearTrackInfoLookup(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (track != null) {
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.trackInfoYear = track.year;
        } else {
            // A null track clears year, album and artist to empty strings so no values from an
            // earlier item remain.
            this.outer.trackInfoYear = this.outer.trackInfoAlbum = this.outer.trackInfoArtist = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio504270.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio504270.resetTrackInfoScroll(this.outer);
        this.outer.showDialog(2);
    }
}
