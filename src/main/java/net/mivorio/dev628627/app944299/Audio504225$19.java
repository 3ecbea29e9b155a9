package net.mivorio.dev628627.app944299;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Audio504225$19 implements java.lang.Runnable {
  final Audio504225 outer;
  
  Audio504225$19(final Audio504225 paramAudio504225) { outer = paramAudio504225; }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
