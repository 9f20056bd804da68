package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Context;

/**
 * The player preferences the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
