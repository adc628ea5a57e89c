package com.lannotra.suara.anjing.mp3.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is ever shown, and the ad's place on
 * the screen stays hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
