package com.dorreto.shvets;

final class Audio609003_AssetOpenErrorRunnable implements Runnable {
  final Audio609003 this$0;
  final AudioItem item;

  Audio609003_AssetOpenErrorRunnable(Audio609003 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void run() {
    // This is the fallback when no metadata is available: only the title and description come from
    // the item.
    this$0.removeDialog(3);
    this$0.stopBlinking();
    this$0.resetTrackInfoState();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
