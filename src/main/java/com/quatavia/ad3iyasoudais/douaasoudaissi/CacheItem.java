package com.quatavia.ad3iyasoudais.douaasoudaissi;

/**
 * One cached item: the name of its file in the cache folder, its size, whether the file is cached
 * and its download state.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size = 0;
    public boolean cached = false;
    public CacheState state = CacheState.READY;

    /**
     * This is the item of a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.size = size;
        item.cached = cached;
        item.state = state;
        return item;
    }
}
