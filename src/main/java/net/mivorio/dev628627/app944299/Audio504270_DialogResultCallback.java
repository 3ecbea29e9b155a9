package net.mivorio.dev628627.app944299;

/**
 * Dialog callback bound to one AudioItem. Failure codes -1 and -3 record the stream's URL, and
 * the result is handed back to the outer activity.
 */
final class Audio504270_DialogResultCallback implements DialogController.DialogCallback {
    final Audio504270 outer;
    final AudioItem item;
    
    /**
     * Each instance is tied to one item, so a result is always shown against the item that started
     * the lookup.
     */
    Audio504270_DialogResultCallback(Audio504270 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
    
    @Override
	public void onLookupFailed(String url, int code) {
        // Only the URL is stored. Other codes, and the onResult path, leave lastBadUrl as it was.
        switch (code) {
            case -1:
            // Falls through on purpose, so codes -1 and -3 both record the URL. Other
            // codes leave it unchanged.
            case -3: {
                this.outer.lastBadUrl = url;
            }
        }
    }
    
    @Override
	public void onResult(DialogResult result) {
        // The result is passed on with the item this callback was created for.
        this.outer.showTrackInfo(this.item, result);
    }
}
