/*
 * When track info arrives, sets title and description from the item. Artist, album and year come
 * from the info, or are empty when it is null, and shoutcast is blanked. It then dismisses dialog
 * 3, refreshes the views, resets state last and opens dialog 2.
 */
package com.dorreto.shvets;

final class Audio609005_TrackInfoCallback implements TrackInfoCallback {
  @Override
  public final void onTrackInfoReady(TrackInfo info) {
    audio.removeDialog(3);
    audio.stopBlink();
    audio.trackTitle = item.title;
    if (info != null) {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackYear = info.year;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum =  "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.resetTrackInfoState();
    audio.showDialog(2);
  }

  Audio609005_TrackInfoCallback(Audio609005 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio609005 audio;
  final AudioItem item;
}
