package com.lannotra.suara.anjing.mp3.offline;

/**
 * Read access to the state of cached audio files.
 */
public interface StatusProvider {
    CacheItem getCacheItem(String fromUri);

    boolean isKnown(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);
}
