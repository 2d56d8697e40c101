package com.obdeno.emanuel;

/**
 * One cached URL: the name of its file in the cache folder, its size, its status and whether its
 * download finished.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    CacheStatus status = CacheStatus.READY;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
