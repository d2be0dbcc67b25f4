package com.dorreto.shvets;

/**
 * The tags read from a track file or remote track: artist, album and year (any may be null).
 */
public class TrackInfo {
    /**
     * Plain fields, filled one by one; any tag the reader leaves unset stays null.
     */
    public String artist;
    public String album;
    public String year;
}
