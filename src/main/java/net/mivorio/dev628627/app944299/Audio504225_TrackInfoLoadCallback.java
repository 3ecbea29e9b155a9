package net.mivorio.dev628627.app944299;

/**
 * Load callback that fills the outer object's track info fields from a TrackInfo result and the
 * AudioItem, then refreshes the views, resets the scroll and shows dialog 2 after removing dialog
 * 3.
 */
final class Audio504225_TrackInfoLoadCallback implements LoadCallback {
  final Audio504225 outer;
  final AudioItem item;
  
  Audio504225_TrackInfoLoadCallback(final Audio504225 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio504225.clearTrackInfoLookup(outer);
    outer.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year blanked so no values
    // from an earlier track remain.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio504225.refreshTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    Audio504225.resetTrackInfoScroll(outer);
    outer.showDialog(2);
  }
}
