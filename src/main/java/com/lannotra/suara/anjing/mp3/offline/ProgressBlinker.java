package com.lannotra.suara.anjing.mp3.offline;

import android.os.Handler;

/**
 * Runs a tick every interval on the creating thread while running is set. The owner starts it by
 * posting runnable with the interval and stops it by removing runnable and clearing running.
 */
public class ProgressBlinker {
    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable runnable;
    boolean running;

    public ProgressBlinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
