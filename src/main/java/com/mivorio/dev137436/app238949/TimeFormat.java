package com.mivorio.dev137436.app238949;

import java.util.Locale;

/**
 * Formats a playback time, for example 75000 ms as "1:15" and 3725000 ms as "1:02:05".
 */
public class TimeFormat {

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
