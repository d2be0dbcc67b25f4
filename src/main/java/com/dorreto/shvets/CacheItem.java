package com.dorreto.shvets;

/**
 * One entry of the audio cache: a track's key (its source uri, which the cache code calls the
 * file name), whether its file is cached and where, and its download or playback status.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        NONE,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public final String fileName;
    /**
     * These fields are read and written across threads without a lock; volatile makes each write
     * visible to the next read.
     */
    public volatile boolean cached;
    public volatile Status status = Status.NONE;
    // the cached file's absolute path, "" while none is set
    public volatile String path = "";
    public volatile int progress;
    // the stored playback position in milliseconds
    public volatile int position;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Each field is a separate volatile read, so a copy made while another thread writes may mix
     * old and new values.
     */
    CacheItem(CacheItem other) {
        this.fileName = other.fileName;
        this.cached = other.cached;
        this.status = other.status;
        this.path = other.path;
        this.progress = other.progress;
        this.position = other.position;
    }

    /**
     * An entry for no track: not cached, status NONE, no path. A new one each time, so a caller
     * cannot change what the next one gets.
     */
    public static CacheItem empty() {
        // The key is empty, so it matches no track.
        return new CacheItem("");
    }
}
