package com.dorletec.boss;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What reward videos earned today: a daily limit of watches, extra adds, and bosses unlocked until
 * the end of the day. Everything is kept under today's date, so yesterday's grants no longer count.
 */
public final class RewardQuota {
    public static final int DAILY_LIMIT = 3;

    private static final String KEY_DAY = "reward_day";
    private static final String KEY_WATCHED = "reward_watched";
    private static final String KEY_PENDING = "reward_pending_add";
    private static final String KEY_UNLOCKS = "reward_unlocks";

    private RewardQuota() {
    }

    /** The saved counts, first cleared when they were saved on another day. */
    private static UserData today(Context context) {
        UserData ud = new UserData(context);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!day.equals(ud.getDate(KEY_DAY, ""))) {
            ud.saveDate(KEY_DAY, day);
            ud.saveInt(KEY_WATCHED, 0);
            ud.saveInt(KEY_PENDING, 0);
            ud.saveDate(KEY_UNLOCKS, "");
        }
        return ud;
    }

    public static int remainingWatches(Context context) {
        return Math.max(0, DAILY_LIMIT - today(context).getInt(KEY_WATCHED, 0));
    }

    public static boolean canWatch(Context context) {
        return remainingWatches(context) > 0;
    }

    private static void countWatch(UserData ud) {
        ud.saveInt(KEY_WATCHED, ud.getInt(KEY_WATCHED, 0) + 1);
    }

    public static void grantPendingAdd(Context context) {
        UserData ud = today(context);
        countWatch(ud);
        ud.saveInt(KEY_PENDING, ud.getInt(KEY_PENDING, 0) + 1);
    }

    public static int getPendingAdd(Context context) {
        return today(context).getInt(KEY_PENDING, 0);
    }

    /** Turns one pending add, if any, into an unlock of the boss just added. */
    public static void consumePendingAddIfNeeded(Context context, int collectionId) {
        UserData ud = today(context);
        int pending = ud.getInt(KEY_PENDING, 0);
        if (pending <= 0) {
            return;
        }
        ud.saveInt(KEY_PENDING, pending - 1);
        addUnlock(ud, collectionId);
    }

    public static void grantUnlock(Context context, int collectionId) {
        UserData ud = today(context);
        countWatch(ud);
        addUnlock(ud, collectionId);
    }

    private static void addUnlock(UserData ud, int collectionId) {
        String ids = ud.getDate(KEY_UNLOCKS, "");
        ud.saveDate(KEY_UNLOCKS, ids.isEmpty() ? "" + collectionId : ids + "," + collectionId);
    }

    public static Set<Integer> getUnlockIds(Context context) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String id : today(context).getDate(KEY_UNLOCKS, "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    /** Changes whenever today's unlocks change, and with the day. */
    public static String unlockFingerprint(Context context) {
        UserData ud = today(context);
        return ud.getDate(KEY_DAY, "") + ":" + ud.getDate(KEY_UNLOCKS, "");
    }
}
