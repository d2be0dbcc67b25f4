/*
 * Runnable that dismisses dialog 3, stops the blinking, and shows dialog 2 with track info taken
 * only from the item's title and description, with artist, album, year and stream fields blanked.
 */
package com.dorreto.shvets;

final class Audio609003_AssetOpenErrorRunnable implements Runnable {
  final Audio609003 audio;
  final AudioItem item;

  Audio609003_AssetOpenErrorRunnable(Audio609003 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.resetTrackInfoState();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
