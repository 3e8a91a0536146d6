package com.mivorio.dev542811.app500881;

public interface CacheLookup {

    CacheItem.CacheState getCacheItem(String key);

    int getEntryIndex(String key);

    /**
     * Called with the key and state of an entry once it is cached.
     */
    interface CacheListener {
        void onItemCached(String key, CacheItem.CacheState cacheItem);
    }
}
