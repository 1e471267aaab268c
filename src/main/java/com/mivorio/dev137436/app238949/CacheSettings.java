package com.mivorio.dev137436.app238949;

import android.os.Environment;

/**
 * Settings of the audio download cache. There is no settings screen, so the first two are fixed
 * defaults.
 */
public final class CacheSettings {

    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = false;

    private CacheSettings() {
    }

    /**
     * Whether downloaded files are kept and used in place of streaming.
     */
    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /**
     * Whether queued items are downloaded without being asked for.
     */
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }

    /**
     * True when external storage, where the cache directory lives, is mounted read-write.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
