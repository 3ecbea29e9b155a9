package net.mivorio.dev628627.app944299;

final class TrackInfoLoadCallback implements LoadCallback {
    private final Audio504227 audio;
    private final AudioItem item;

    TrackInfoLoadCallback(Audio504227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        audio.removeDialog(0x3);
        Audio504227.access$5400(audio);
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio504227.access$5100(audio);
        // Set before showDialog so the flag is already true when the dialog shows.
        audio.showingTrackInfo = true;
        Audio504227.access$5600(audio);
        audio.showDialog(0x2);
    }
}
