/*
 * Converts between dp and pixels with the display's density factor, adding 0.5 before truncating
 * to round.
 */
package com.veltadex.android.core.util;

import android.content.Context;

public class DensityUtil {

    /**
     * Rounds to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounds the same way as dpToPx: 44px at density 3.0 gives 14.67 + 0.5, truncated to 15.
     */
    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

}
