package com.dorreto.shvets;

final class Audio609003_StreamInfoCallback implements com.dorreto.shvets.MetadataFetchTask.TrackLoadListener {
  final Audio609003 this$0;
  final AudioItem item;

  Audio609003_StreamInfoCallback(Audio609003 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(com.dorreto.shvets.ShoutcastInfo entry) {
    this$0.showTrackInfoDialog(item, entry);
  }

  @Override
  public final void onTrackLoadError(java.lang.String html, int errorCode) {
    // Only error codes -3 and -1 keep the failed stream url (lastBadHtml) on the activity; every
    // other code is dropped.
    if (errorCode == -3 || errorCode == -1) {
      this$0.lastBadHtml = html;
    } else {
      return;
    }
  }
}
