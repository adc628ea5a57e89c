package com.lannotra.suara.anjing.mp3.offline;

/**
 * What a live stream's status page, or an audio file's tags, tell about the audio.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /**
     * Non-zero while the stream is up.
     */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /**
     * kbit/s
     */
    int bitrate;
    String songTitle;

    /**
     * The one instance that stands for "nothing known".
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle == null ? "" : songTitle;
    }
}
