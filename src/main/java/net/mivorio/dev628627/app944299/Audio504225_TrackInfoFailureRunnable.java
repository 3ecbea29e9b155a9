package net.mivorio.dev628627.app944299;

import android.widget.Toast;

/**
 * Runnable for the failure path of a track info request: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
final class Audio504225_TrackInfoFailureRunnable implements Runnable {
  final Audio504225 outer;
  
  Audio504225_TrackInfoFailureRunnable(final Audio504225 audio) { outer = audio; }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
