package com.dorreto.shvets;

/**
 * Receives the outcome of an AssetInfoTask or StreamInfoTask on the main thread.
 */
public interface TrackInfoCallback {
    /** info is null when the track's tags could not be read. */
    void onTrackInfoReady(TrackInfo info);
}
