/*
 * Callback that receives fetched track info, dismisses dialog 3, stops the blinking, fills the
 * activity's track fields from the item and the info, and shows dialog 2.
 */
package com.dorreto.shvets;

final class Audio609003_TrackInfoCallback implements TrackInfoCallback {
  final Audio609003 audio;
  final AudioItem item;

  Audio609003_TrackInfoCallback(Audio609003 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    // Here the reset runs after the fields are assigned and the views refreshed, just before the
    // dialog is shown.
    audio.resetTrackInfoState();
    audio.showDialog(2);
  }
}
