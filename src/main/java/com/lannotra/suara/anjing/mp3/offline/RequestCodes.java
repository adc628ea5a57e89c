package com.lannotra.suara.anjing.mp3.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one once per process.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
