package com.lannotra.suara.anjing.mp3.offline;

/**
 * Track info callbacks of an older screen; the screen now uses AudioLoadTask's callbacks.
 */
public final class TrackInfoLoader {
    private TrackInfoLoader() {
    }

    public interface Listener {
        void onLoaded(StreamMetadata info);

        void onError(String message, int code);
    }
}
