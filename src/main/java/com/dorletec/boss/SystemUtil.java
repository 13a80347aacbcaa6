/*
 * Static helpers: secToTime turns a second count into a clock string, the other two hand network
 * and clipboard calls straight to Utils, and the private constructor stops instances.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

public final class SystemUtil {
    private SystemUtil() {
    }

    /** 3725 gives "01:02:05"; under an hour only minutes and seconds, 65 gives "01:05". */
    public static String secToTime(int seconds) {
        int h = seconds / 3600;
        // The remainder within the hour gives whole minutes: 3725 % 3600 = 125, and 125 / 60 = 2.
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static boolean isNetworkConnected(Activity activity) {
        return Utils.hasInternet(activity);
    }

    public static void copyToClipBoard(Context context, String text) {
        Utils.SaveToClip(context, text);
    }
}
