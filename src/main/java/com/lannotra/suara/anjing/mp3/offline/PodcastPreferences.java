/*
 * Reads the user's download mode from the default shared preferences.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The "download_mode" preference, STREAM when unset.
     */
    public static DownloadMode getDownloadMode(Context context) {
        // A stored string that is not a DownloadMode constant makes valueOf throw
        // IllegalArgumentException.
        return DownloadMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("download_mode", DownloadMode.STREAM.name()));
    }
}
