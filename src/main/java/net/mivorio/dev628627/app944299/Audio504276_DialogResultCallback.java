/*
 * Callback for one AudioItem's lookup: a result is passed with the item to showTrackInfo, while a
 * failure may record its URL in lastBadUrl.
 */
package net.mivorio.dev628627.app944299;

final class Audio504276_DialogResultCallback implements DialogController.DialogCallback {
    final Audio504276 audio;
    final AudioItem item;

    @Override
    public final void onLookupFailed(final String url, final int code) {
        // Only codes -3 and -1 store the failed URL. Any other code leaves lastBadUrl
        // unchanged.
        if (code != -3 && code != -1) {
            return;
        }
        this.audio.lastBadUrl = url;
    }

    @Override
    public final void onResult(final DialogResult dialogResult) {
        // The item given at construction is paired with the result.
        this.audio.showTrackInfo(this.item, dialogResult);
    }

    Audio504276_DialogResultCallback(final Audio504276 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
