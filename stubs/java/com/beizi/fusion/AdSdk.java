/*
 * Stand-in for the BeiZi ad SDK (an ad service, not rebuilt here). By default it reports that no ad
 * was filled; only a test's own call to AdSdk.setFillForTesting(true) makes ads load, play to the
 * end and reward.
 */
package com.beizi.fusion;

import android.content.Context;

public final class AdSdk {
    static final int NO_FILL = 204;
    static boolean fill;

    private AdSdk() {
    }

    public static void init(Context context, String appId) {
    }

    public static void setFillForTesting(boolean filled) {
        fill = filled;
    }
}
