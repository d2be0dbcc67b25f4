/*
 * Reads an asset track's tags off the worker path: doInBackground gives readTrackInfo a source
 * that points the retriever at the descriptor's byte range, then closes the descriptor whatever
 * the outcome, and onPostExecute hands the resulting TrackInfo to the callback.
 */
package com.dorreto.shvets;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's artist, album and year from its open file descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        try {
            return readTrackInfo(new DataSource() {
                @Override
                public void set(MediaMetadataRetriever retriever) {
                    // Offset and length are both needed because an asset's descriptor can cover a
                    // file shared with other assets, and only this range is the track.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                }
            });
        } finally {
            try {
                // Closed in finally so the descriptor is released even when reading throws; only
                // params[0] is ever used.
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoReady(info);
    }
}
