package com.lannotra.suara.anjing.mp3.offline;

/**
 * Told of every status change of a cache item; filePath is the item's uri.
 */
public interface StatusListener {
    void onStatusChanged(String filePath, CacheItem.CacheStatus status);
}
