package com.obdeno.emanuel;

/**
 * The item setters of a cache's owner.
 */
interface CacheStatusCallback {
    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemComplete(String key, boolean complete);
}
