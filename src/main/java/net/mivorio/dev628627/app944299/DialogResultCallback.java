package net.mivorio.dev628627.app944299;

final class DialogResultCallback implements DialogController.DialogCallback {
	final Audio504224 audio;
	final AudioItem item;

	DialogResultCallback(Audio504224 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onLookupFailed(String url, int code) {
		// Only failure codes -3 and -1 store the URL; other values are ignored.
		if ((code == -3) || (code == -1)) {
			audio.lastBadUrl = url;
		}
	}

	@Override public final void onResult(DialogResult dialogResult) {
		// The result is forwarded to the activity with the item it belongs to.
		audio.showTrackInfo(item, dialogResult);
	}
}
