package com.lannotra.suara.anjing.mp3.offline;

/**
 * One entry of an {@link AudioCacheMap}: the state of a single audio uri in the cache.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True once the file has been downloaded into the cache directory.
     */
    boolean cached;
    /**
     * The file's name inside the map's directory.
     */
    String fileName;
    CacheStatus status = CacheStatus.NONE;
    /**
     * Saved playback position in milliseconds.
     */
    int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}
