package net.mivorio.dev628627.app944299;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, genre and
 * comment are all blank.
 */
final class Audio504270$18 implements Runnable {
    final Audio504270 outer;
    final AudioItem item;
    
    Audio504270$18(Audio504270 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }
    
    @Override
	public void run() {
        this.outer.removeDialog(3);
        Audio504270.access$5400(this.outer);
        Audio504270.access$5600(this.outer);
        this.outer.infoTitle = this.item.title;
        // Cleared so values from an earlier item are not shown.
        this.outer.infoGenre = (this.outer.infoAlbum = (this.outer.infoArtist = ""));
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio504270.access$5100(this.outer);
        this.outer.showInfoDialog = true;
        this.outer.showDialog(2);
    }
}
