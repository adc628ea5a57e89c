package com.lannotra.suara.anjing.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * colorPrimary as the given theme sets it.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    public static int getContrastColor(int background) {
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The active color faded halfway into the background.
     */
    public static int getInactiveColor(int background, int active) {
        return ColorUtils.blendARGB(active, background, 0.5f);
    }

    public static int getColorAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
