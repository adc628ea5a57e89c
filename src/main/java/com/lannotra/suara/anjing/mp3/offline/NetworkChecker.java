package com.lannotra.suara.anjing.mp3.offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network connection is up. The callers hold no Context, so the
 * process's application is used.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    static ConnectivityManager getManager() {
        Context context = ActivityThread.currentApplication();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
