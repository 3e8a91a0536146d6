package com.mivorio.dev542811.app500881;

public interface CacheLookup {

    CacheItem.CacheState getState(String key);

    int getPosition(String key);

    /**
     * Called with the key and state of an entry after any change to it.
     */
    interface CacheListener {
        void onItemChanged(String key, CacheItem.CacheState state);
    }
}
