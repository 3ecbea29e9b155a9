package net.mivorio.dev628627.app944299;

final class TrackInfoDialogCallback implements DialogController.DialogCallback {
    private final Audio504227 audio;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio504227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Failure codes -1 and -3 keep the stream's URL on the activity; any other code leaves it
     * unchanged.
     */
    @Override
    public final void onLookupFailed(String url, int code) {
        switch (code) {
            case -1:
            case -3:
                audio.lastBadUrl = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(DialogResult result) {
        // Passes the dialog result and its track to the activity.
        audio.showTrackInfo(item, result);
    }
}
