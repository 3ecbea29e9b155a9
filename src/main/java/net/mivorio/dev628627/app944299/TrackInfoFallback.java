package net.mivorio.dev628627.app944299;

final class TrackInfoFallback implements Runnable {
    private final Audio504227 audio;
    private final AudioItem item;

    TrackInfoFallback(Audio504227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(0x3);
        Audio504227.clearTrackInfoLookup(audio);
        Audio504227.resetTrackInfoScroll(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio504227.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(0x2);
    }
}
