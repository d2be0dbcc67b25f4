package com.dorreto.shvets;

/**
 * Listener side of the audio cache. AudioCacheService implements it; StatusListener is told of
 * every status change in an AudioCacheMap.
 */
public interface CacheEventListener {

    interface StatusListener {
        /**
         * Called for each status change of the entry that key names.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
