/*
 * Reads a track's tags in the background by pointing a MediaMetadataRetriever at a URL or file
 * path and passing it to the inherited read; any RuntimeException gives StreamMetadata.empty(),
 * and the retriever is released either way.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL or file path.
 */
public class CacheLoadTask extends AudioLoadTask<String> {
    public CacheLoadTask(AudioLoadedCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The prefix test is case-sensitive; only these two schemes use the overload that
            // takes a header map, here an empty one.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
