/*
 * Fills the activity's track-info fields from the item alone, setting title and description and
 * leaving artist, album, year and shoutcast empty, then dismisses dialog 3, stops blinking and
 * opens dialog 2.
 */
package com.dorreto.shvets;

final class Audio609005_AssetOpenErrorRunnable implements Runnable {
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.stopBlink();
    audio.resetTrackInfoState();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  Audio609005_AssetOpenErrorRunnable(Audio609005 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio609005 audio;

  final AudioItem item;
}
