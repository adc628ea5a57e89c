package com.lannotra.suara.anjing.mp3.offline;

/**
 * How remote tracks are played: streamed, or downloaded into the cache first.
 */
public enum DownloadMode {
    STREAM, DOWNLOAD
}
