/*
 * Runnable that dismisses dialog 3 and shows a long toast reporting that track info is
 * unavailable, using the activity as context.
 */
package com.dorreto.shvets;

import android.widget.Toast;

final class Audio609003_NoTrackInfoRunnable implements Runnable {
  final Audio609003 audio;

  Audio609003_NoTrackInfoRunnable(Audio609003 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
