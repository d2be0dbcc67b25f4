/*
 * Looks up a remote track's tags: the url goes into a DataSource that points a
 * MediaMetadataRetriever at it, readTrackInfo reads the tags, and the result, null included,
 * reaches the callback.
 */
package com.dorreto.shvets;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's artist, album and year from its url.
 */
public class StreamInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // At least one url is required; any further ones are ignored.
        final String url = params[0];
        return readTrackInfo(new DataSource() {
            @Override
            public void set(MediaMetadataRetriever retriever) {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoReady(info);
    }
}
