package com.dorletec.boss;

import android.content.Context;

import com.beizi.fusion.AdSdk;

/**
 * Ads show when the saved config turns them on ("isad") and the user is not a member.
 */
public final class BeiZiAds {
    private static final String APP_ID = "BEIZI_APP_ID";
    private static boolean initialized;

    private BeiZiAds() {
    }

    public static boolean isAdEnabled(Context context) {
        return "1".equals(new UserData(context).getAD("isad")) && !VipAccessHelper.isVipActive(context);
    }

    public static synchronized void initIfNeeded(Context context) {
        if (!initialized) {
            AdSdk.init(context.getApplicationContext(), APP_ID);
            initialized = true;
        }
    }
}
