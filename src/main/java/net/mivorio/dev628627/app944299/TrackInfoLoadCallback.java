/*
 * Handles a finished track info lookup: removes dialog 3, clears the lookup, copies the item's
 * title and description plus the result's artist, album and year into the activity's fields,
 * refreshes the views, then shows dialog 2.
 */
package net.mivorio.dev628627.app944299;

final class TrackInfoLoadCallback implements LoadCallback {
	final Audio504224 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio504224 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio504224.clearTrackInfoLookup(audio);
		audio.trackInfoTitle = item.title;
		// A null result blanks those three fields so values from an earlier track are not shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio504224.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio504224.resetTrackInfoScroll(audio);
		audio.showDialog(2);
	}
}
