package com.dorreto.shvets;

final class Audio609003_NoTrackInfoRunnable implements Runnable {
  final Audio609003 this$0;

  Audio609003_NoTrackInfoRunnable(Audio609003 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    // This closes dialog 3 and tells the user that the track info could not be fetched.
    this$0.removeDialog(3);
    android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
  }
}
