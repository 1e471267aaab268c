package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback settings.
 */
public class PodcastPreferences {

    public static PlayerSource getPlayerSource(Context context) {
        return PlayerSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_SOURCE", PlayerSource.STREAM.name()));
    }
}
