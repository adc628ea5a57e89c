package com.lannotra.suara.anjing.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads track info off the main thread and hands it to a callback there.
 */
public abstract class AudioLoadTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface AudioLoadedCallback {
        void onAudioLoaded(StreamMetadata metadata);
    }

    private final AudioLoadedCallback callback;

    protected AudioLoadTask(AudioLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (callback != null) {
            callback.onAudioLoaded(metadata);
        }
    }

    /**
     * The tags of the retriever's file: "artist - title" as song title and the bit rate, or
     * {@link StreamMetadata#empty()} when the file names no title.
     */
    static StreamMetadata read(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null || title.isEmpty()) return StreamMetadata.empty();
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            StreamMetadata metadata = new StreamMetadata();
            metadata.songTitle = artist == null || artist.isEmpty() ? title : artist + " - " + title;
            metadata.bitrate = bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000;
            return metadata;
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
