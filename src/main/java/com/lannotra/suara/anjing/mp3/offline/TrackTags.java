package com.lannotra.suara.anjing.mp3.offline;

/**
 * The tags of a track file.
 */
public class TrackTags {
    String artist;
    String album;
    String year;
}
