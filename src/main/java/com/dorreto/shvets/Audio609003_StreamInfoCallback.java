package com.dorreto.shvets;

/**
 * This is the listener for one item's stream metadata fetch.
 */
final class Audio609003_StreamInfoCallback implements MetadataFetchTask.TrackLoadListener {
  final Audio609003 audio;
  final AudioItem item;

  Audio609003_StreamInfoCallback(Audio609003 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(ShoutcastInfo entry) {
    // A loaded entry goes straight to the dialog, together with the item it was fetched for.
    audio.showTrackInfoDialog(item, entry);
  }

  /**
   * An error neither closes a dialog nor shows a message here.
   */
  @Override
  public final void onTrackLoadError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the failed stream url (lastBadHtml) on the activity; every
    // other code is dropped.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastBadHtml = html;
    } else {
      return;
    }
  }
}
