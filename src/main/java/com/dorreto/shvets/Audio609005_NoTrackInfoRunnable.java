/*
 * Dismisses dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dorreto.shvets;

import android.widget.Toast;

final class Audio609005_NoTrackInfoRunnable implements Runnable {
  Audio609005_NoTrackInfoRunnable(Audio609005 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio609005 audio;
}
