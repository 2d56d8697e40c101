/*
 * Told by key of each status set on an AudioCacheMap item.
 */
package com.obdeno.emanuel;

interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
