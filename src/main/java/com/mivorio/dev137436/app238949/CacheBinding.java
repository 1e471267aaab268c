package com.mivorio.dev137436.app238949;

/**
 * Marks the service that owns the audio download cache (AudioCacheService).
 */
public interface CacheBinding {

    interface StatusListener {
        /**
         * @param uri the source URI of the item whose status changed
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
