package com.dorreto.shvets;

/**
 * How the player gets its tracks: STREAM plays them straight from their source, DOWNLOAD plays
 * them once they are in the cache.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
