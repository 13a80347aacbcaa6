/*
 * Returns the display height in pixels from the context's metrics.
 */
package com.dorletec.boss;

import android.content.Context;

public final class ScreenUtil {
    private ScreenUtil() {
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
