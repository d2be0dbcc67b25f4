package com.dorreto.shvets;

final class Audio609003_TrackInfoCallback implements com.dorreto.shvets.TrackInfoCallback {
  final Audio609003 this$0;
  final AudioItem item;

  Audio609003_TrackInfoCallback(Audio609003 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(com.dorreto.shvets.TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 is shown, so both are never open at once.
    this$0.removeDialog(3);
    this$0.stopBlinking();
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      // With no track info, the artist, album and year fields are blanked so values from an
      // earlier track do not show.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    // This reset runs after the fields are filled in, whereas the Runnable variant resets before
    // it writes them.
    this$0.resetTrackInfoState();
    this$0.showDialog(2);
  }
}
