package com.E.L.I.lab.dev3939.andapps079;

import android.content.Context;

/** The player settings. */
public class PodcastPreferences {

    /** The stations stream their tracks; there is no other player type to choose. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
