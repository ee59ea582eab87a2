/*
 * Tells the screens which player type to use; every context passed in gets STREAM.
 */
package com.synelin.masterkicau;

import android.content.Context;

/**
 * The screens' player preferences. There is only one player type so far.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
