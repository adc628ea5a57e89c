/*
 * Formats playback times as minutes and seconds; integer division drops spare milliseconds, so
 * 1999 gives "0:01".
 */
package com.lannotra.suara.anjing.mp3.offline;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss": 61000 gives "1:01", an hour "60:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
