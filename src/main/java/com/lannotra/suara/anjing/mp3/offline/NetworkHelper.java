package com.lannotra.suara.anjing.mp3.offline;

import android.net.ConnectivityManager;

/**
 * Decides whether queued downloads may start on their own: only on a connection that is up and
 * not metered.
 */
public final class NetworkHelper {
    private NetworkHelper() {
    }

    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = NetworkChecker.getManager();
        return NetworkChecker.isAvailable() && !manager.isActiveNetworkMetered();
    }
}
