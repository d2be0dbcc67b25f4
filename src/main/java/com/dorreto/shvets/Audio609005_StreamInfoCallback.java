package com.dorreto.shvets;

/**
 * This is the stream metadata listener for one item. Errors here close no dialog.
 */
final class Audio609005_StreamInfoCallback implements MetadataFetchTask.TrackLoadListener {
  final Audio609005 audio;
  final AudioItem item;

  Audio609005_StreamInfoCallback(Audio609005 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(ShoutcastInfo info) {
    // A loaded entry is shown together with the item it was fetched for.
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onTrackLoadError(String html, int errStatus) {
    // Only the -3 and -1 error codes keep the failed stream url in lastBadHtml; every other code is
    // ignored and leaves the earlier value in place.
    switch (errStatus) {
      case -3: 
      case -1: 
        audio.lastBadHtml = html;
        break;
    }
  }
}
