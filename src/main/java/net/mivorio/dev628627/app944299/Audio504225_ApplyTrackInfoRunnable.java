/*
 * Runnable that opens track info built only from the AudioItem's own title and description,
 * blanking artist, album, year and shoutcast. It removes dialog 3, calls the outer object's clear,
 * scroll-reset and refresh helpers, then shows dialog 2.
 */
package net.mivorio.dev628627.app944299;

final class Audio504225_ApplyTrackInfoRunnable implements Runnable {
  final Audio504225 outer;
  final AudioItem item;
  
  Audio504225_ApplyTrackInfoRunnable(final Audio504225 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio504225.clearTrackInfoLookup(outer);
    Audio504225.resetTrackInfoScroll(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio504225.refreshTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
