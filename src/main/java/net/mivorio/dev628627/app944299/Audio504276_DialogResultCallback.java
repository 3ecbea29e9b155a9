package net.mivorio.dev628627.app944299;

final class Audio504276_DialogResultCallback implements DialogController.DialogCallback {
    final Audio504276 audio;
    final AudioItem item;

    @Override
    public final void onButtonClicked(final String result, final int button) {
        // Only buttons -3 and -1 store the entered text. Any other button leaves lastBadHtml
        // unchanged.
        if (button != -3 && button != -1) {
            return;
        }
        this.audio.lastBadHtml = result;
    }

    @Override
    public final void onResult(final DialogResult dialogResult) {
        this.audio.showTrackInfo(this.item, dialogResult);
    }

    Audio504276_DialogResultCallback(final Audio504276 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
}
