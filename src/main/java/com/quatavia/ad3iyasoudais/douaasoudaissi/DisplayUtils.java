package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.content.Context;

public class DisplayUtils {
    /**
     * True on large screens: a smallest width of 600dp or more.
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width in pixels the grid is designed for: 360dp.
     */
    public static int getTargetWidth(Context context) {
        return Math.round(360 * context.getResources().getDisplayMetrics().density);
    }
}
