package com.lannotra.suara.anjing.mp3.offline;

import android.content.Context;

public final class AppNameHelper {
    private AppNameHelper() {
    }

    /**
     * The resource of the app's label in the manifest.
     */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
