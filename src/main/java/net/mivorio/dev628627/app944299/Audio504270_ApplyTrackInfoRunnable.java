package net.mivorio.dev628627.app944299;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are all blank.
 */
final class Audio504270_ApplyTrackInfoRunnable implements Runnable {
    /**
     * The outer activity is referenced directly so the run can write its track-info fields and
     * dialogs.
     */
    final Audio504270 outer;
    final AudioItem item;
    
    Audio504270_ApplyTrackInfoRunnable(Audio504270 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
    
    /**
     * This path opens the info dialog with only the item's own title and description, so no
     * metadata lookup result is needed.
     */
    @Override
	public void run() {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown last.
        this.outer.removeDialog(3);
        Audio504270.clearTrackInfoLookup(this.outer);
        Audio504270.resetTrackInfoScroll(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Cleared so values from an earlier item are not shown.
        this.outer.trackInfoYear = this.outer.trackInfoAlbum = this.outer.trackInfoArtist = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio504270.refreshTrackInfoViews(this.outer);
        // The flag is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
