/*
 * Derives and formats boss refresh times. A stored next refresh time of 0 means not started, and
 * -1 or any past value means already refreshed. A future value means the boss is counting down,
 * and both computeNextRefreshTime overloads produce that value from the interval settings.
 */
package com.dorletec.boss;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BossTimerHelper {

    public static long computeNextRefreshTime(Context context, Collection collection) {
        if (collection == null) return 0L;
        long now = System.currentTimeMillis();
        int timeType = collection.getTimeType();
        int refreshMinute = collection.getRefreshMinute();
        int yanchi = collection.getYanchi();
        UserData ud = new UserData(context);
        boolean half = "1".equals(ud.getDate("ishalf", "0"));
        // The interval is in minutes when timeType is 1 and in seconds otherwise, and it is halved
        // when "ishalf" is "1". For example, 5 minutes halved plus yanchi 3 gives now + 150000 +
        // 3000 ms.
        double per = half ? refreshMinute / 2.0 : refreshMinute;
        return now + (long) ((timeType == 1 ? per * 60 : per) * 1000) + (long) yanchi * 1000;
    }

    /**
     * Same formula as the Collection overload, read from a Boss instead.
     */
    public static long computeNextRefreshTime(Context context, Boss boss) {
        if (boss == null) return 0L;
        long now = System.currentTimeMillis();
        int timeType = boss.getTimeType();
        int refreshMinute = boss.getRefreshMinute();
        int yanchi = boss.getYanchi();
        UserData ud = new UserData(context);
        boolean half = "1".equals(ud.getDate("ishalf", "0"));
        double per = half ? refreshMinute / 2.0 : refreshMinute;
        return now + (long) ((timeType == 1 ? per * 60 : per) * 1000) + (long) yanchi * 1000;
    }

    public static String formatLiveTime(long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(timeMillis);
    }

    public static String getRemainingText(Boss boss, long now) {
        long next = boss.getNextRefreshTime();
        if (next == 0) return "未开始";
        if (next == -1) return "已刷新";
        if (next > now) {
            long sec = (next - now) / 1000;
            // Seconds are truncated, so 1500 ms left shows as 1 second.
            return SystemUtil.secToTime((int) sec);
        }
        return "已刷新";
    }

    /** 刷新列：未开始 / 已刷新 / 下次刷新时间 */
    public static String getRefreshColumnText(Boss boss, long now) {
        long next = boss.getNextRefreshTime();
        if (next == 0) return "未开始";
        // Due or refreshed bosses show their stored live time when it is set; future ones show the
        // refresh time as HH:mm in the default locale.
        if (next == -1 || (next > 0 && next <= now)) {
            String lt = boss.getLiveTime();
            return lt != null && !lt.isEmpty() ? lt : "已刷新";
        }
        return formatLiveTime(next);
    }

    public static String getIntervalText(Boss boss, Context context) {
        UserData ud = new UserData(context);
        boolean half = "1".equals(ud.getDate("ishalf", "0"));
        int m = boss.getRefreshMinute();
        if (boss.getTimeType() == 1) {
            // The raw value is shown with the halving written out, so 10 reads "10/2m". Any
            // timeType other than 1 gets the s suffix.
            return half ? m + "/2m" : m + "m";
        }
        return half ? m + "/2s" : m + "s";
    }
}
