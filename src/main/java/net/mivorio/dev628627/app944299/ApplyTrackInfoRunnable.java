package net.mivorio.dev628627.app944299;

final class ApplyTrackInfoRunnable implements Runnable {
	final Audio504224 audio;
	final AudioItem item;

	ApplyTrackInfoRunnable(Audio504224 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows the info dialog with only title and description; the other fields are blanked so values from
	 * an earlier track are not shown.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		Audio504224.clearTrackInfoLookup(audio);
		Audio504224.resetTrackInfoScroll(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio504224.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
