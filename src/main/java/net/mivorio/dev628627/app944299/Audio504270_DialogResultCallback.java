package net.mivorio.dev628627.app944299;

import android.app.AlertDialog;

/**
 * Dialog callback bound to one AudioItem. Positive and neutral clicks record the dialog's tag, and
 * the result is handed back to the outer activity.
 */
final class Audio504270_DialogResultCallback implements DialogController.DialogCallback {
    final Audio504270 outer;
    final AudioItem item;
    
    Audio504270_DialogResultCallback(Audio504270 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }
    
    @Override
	public void onButtonClicked(String tag, int button) {
        switch (button) {
            case AlertDialog.BUTTON_POSITIVE:
            // Falls through on purpose, so positive and neutral buttons both record the tag. Other
            // buttons leave it unchanged.
            case AlertDialog.BUTTON_NEUTRAL: {
                this.outer.lastBadHtml = tag;
            }
        }
    }
    
    @Override
	public void onResult(DialogResult result) {
        this.outer.showTrackInfo(this.item, result);
    }
}
