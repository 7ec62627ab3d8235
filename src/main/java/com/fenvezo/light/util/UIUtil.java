/*
 * Screen measurement helpers, each reading the display metrics of the given context.
 */
package com.fenvezo.light.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtil {

    public static int dipToPX(Context context, float dip) {
        // Adds 0.5 before truncating to round to the nearest pixel: 3 dip at density 1.5 gives 4.5
        // + 0.5 = 5 px rather than 4.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @return {width, height} in px
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
