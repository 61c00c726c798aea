/*
 * Converts dp to pixels by the screen density, rounded to the nearest pixel, e.g. 10dp at density
 * 1.5 gives 15.
 */
package com.xy.abus.common;

import android.content.Context;

public class DisplayUtil {
    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
