package com.mivorio.dev137436.app238949;

import android.content.Context;

/**
 * The listener's playback settings; the app plays streams only.
 */
public class PodcastPreferences {

    public static PlayerSource getPlayerSource(Context context) {
        return PlayerSource.STREAM;
    }
}
