/*
 * Opens the asset's byte range in a MediaMetadataRetriever and hands it to read, which builds the
 * StreamMetadata.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class TrackInfoLoadTask extends AudioLoadTask<AssetFileDescriptor> {
    public TrackInfoLoadTask(AudioLoadedCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset is a slice of the APK file, not a
            // file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure gives the shared empty instance, not an error.
            return StreamMetadata.empty();
        } finally {
            // The retriever and descriptor are released on every path; a failing close is ignored.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
