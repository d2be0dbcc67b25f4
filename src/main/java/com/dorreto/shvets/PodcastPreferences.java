package com.dorreto.shvets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
