package com.quatavia.ad3iyasoudais.douaasoudaissi;

/**
 * The audio cache as its clients see it. StatusListener is told of every state change of an item.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
