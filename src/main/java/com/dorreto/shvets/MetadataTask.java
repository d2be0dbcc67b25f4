package com.dorreto.shvets;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info lookups: a background task whose result reaches its listener on
 * the main thread (onPostExecute), so a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year through a retriever whose data source the given source sets,
     * then releases it. Null when the source can't be read.
     */
    static TrackInfo readTrackInfo(DataSource source) {
        // Runs on the calling thread and may block on the source; call it from a background task.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened throws a RuntimeException, which makes the result
            // null.
            source.set(retriever);

            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // extractMetadata gives null for a tag the file lacks, so each field may be null.
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released whether or not reading worked, so the retriever's native resources are
                // freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Sets a retriever's data source. */
    interface DataSource {
        void set(MediaMetadataRetriever retriever);
    }
}
