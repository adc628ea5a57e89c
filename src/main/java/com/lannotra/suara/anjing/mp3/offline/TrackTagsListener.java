/*
 * Callback that hands over the tags read from one track file.
 */
package com.lannotra.suara.anjing.mp3.offline;

public interface TrackTagsListener {
    void onTagsRead(TrackTags tags);
}
