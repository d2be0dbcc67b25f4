package com.dorreto.shvets;

/**
 * A stream server's stream status, as its 7.html status page gives it.
 */
public class ShoutcastInfo {
    /**
     * The title is "" rather than null, so getStreamTitle never returns null, even for the shared
     * empty instance.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** STREAMSTATUS: non-zero while a source is connected to the server. */
    public int status;
    /**
     * These fields are public and mutable, so a write to a field of EMPTY shows in every caller
     * that holds it.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String streamTitle;

    ShoutcastInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /** The shared "no data" instance; callers compare against it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song title now playing, or "" when the server gives none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
