/*
 * Callback bound to one AudioItem: onResult passes the dialog result and that item to
 * outer.showTrackInfo, while onLookupFailed shows nothing and can only store the failing URL on
 * the outer object.
 */
package net.mivorio.dev628627.app944299;

final class Audio504225_DialogResultCallback implements DialogController.DialogCallback {
  final Audio504225 outer;
  final AudioItem item;
  
  Audio504225_DialogResultCallback(final Audio504225 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void onLookupFailed(final String url, int code) {
    // Only failure codes -1 and -3 record the URL; any other code is ignored.
    switch (code) {
      case -3:
      case -1:
        outer.lastBadUrl = url;
        return;
    }
  }
  
  @Override
  public final void onResult(final DialogResult result) {
    outer.showTrackInfo(item, result);
  }
}
