package net.mivorio.dev628627.app944299;

/**
 * Shows the item's title and description in dialog 2 without loaded track details.
 */
final class Audio504225$18 implements java.lang.Runnable {
  final Audio504225 outer;
  final AudioItem val$item;
  
  Audio504225$18(final Audio504225 paramAudio504225, final AudioItem paramAudioItem) {
    outer = paramAudio504225;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio504225.access$5400(outer);
    Audio504225.access$5600(outer);
    outer.trackInfoTitle = val$item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$item.description;
    Audio504225.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
