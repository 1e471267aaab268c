package com.mivorio.dev137436.app238949;

/**
 * One entry of an AudioCacheMap: the state of a source URI in the download cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True when the file at filePath holds the complete download.
     */
    public boolean cached;
    /**
     * The item's key in its map, the source URI: the name AudioCacheService.getFilePath takes.
     */
    public String uri;
    /**
     * Absolute path of the downloaded file, or null when none was assigned yet.
     */
    String filePath;
    public CacheState status = CacheState.NONE;
    /**
     * Last value given to AudioCacheMap.setProgress.
     */
    public int progress;

    /**
     * A fresh item: not cached, no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
