package com.dorreto.shvets;

/**
 * How the player gets its tracks: STREAM plays them straight from their source.
 */
public enum PlayerType {
    /**
     * The only type, so every track plays from its source.
     */
    STREAM
}
