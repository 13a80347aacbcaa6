/*
 * Keeps LongRunningService in step with the boss timers. A record counts as active when its
 * refreshTime is later than the current time and canOperateBoss allows it. syncWithRunningTimers
 * starts the service when any record is active and stops it otherwise. Every public check reloads
 * the list from RealmHelper, and the notification text is built from the same active set. Start,
 * stop and lookup errors are logged, never thrown.
 */
package com.dorletec.boss;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 前台服务启动工具：有进行中的倒计时时启动服务，否则停止服务。
 */
public final class BossServiceStarter {

    private static final String TAG = "BossServiceStarter";

    private BossServiceStarter() {
    }

    public static void syncWithRunningTimers(Context context) {
        if (context == null) {
            return;
        }
        if (hasActiveTimer(context)) {
            startLongRunningService(context);
        } else {
            stopLongRunningService(context);
        }
    }

    public static boolean hasActiveTimer(Context context) {
        return countActiveTimers(context) > 0;
    }

    public static int countActiveTimers(Context context) {
        return getActiveCollections(context).size();
    }

    /**
     * Covers three cases: no active timers, one timer named by map and boss (null names become
     * empty), or a count such as 3 for several timers.
     */
    public static String buildNotificationText(Context context) {
        List<Collection> active = getActiveCollections(context);
        if (active.isEmpty()) {
            return "倒计时已结束";
        }
        if (active.size() == 1) {
            Collection c = active.get(0);
            String mapName = c.getMapName() == null ? "" : c.getMapName();
            String bossName = c.getBossName() == null ? "" : c.getBossName();
            return mapName + "的" + bossName + "倒计时中";
        }
        return "正在为 " + active.size() + " 个Boss倒计时";
    }

    private static List<Collection> getActiveCollections(Context context) {
        List<Collection> result = new ArrayList<>();
        if (context == null) {
            return result;
        }
        // Any exception ends the scan and returns what was gathered so far, often nothing. An
        // empty result then makes syncWithRunningTimers stop the service.
        try {
            long now = System.currentTimeMillis();
            List<Collection> collectionList = RealmHelper.getInstance().getCollectionList();
            for (int i = 0; i < collectionList.size(); i++) {
                Collection collection = collectionList.get(i);
                // refreshTime is compared in the same milliseconds as System.currentTimeMillis. A
                // value of 0, as in a new record, is never active.
                if (collection.getRefreshTime() > now
                        && VipAccessHelper.canOperateBoss(context, collection.getId())) {
                    result.add(collection);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getActiveCollections", e);
        }
        return result;
    }

    public static void startLongRunningService(Context context) {
        // Checks for active timers again, so a direct call cannot start the service without one.
        if (context == null || !hasActiveTimer(context)) {
            return;
        }
        Intent intent = new Intent(context, LongRunningService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later, startForegroundService is required for a service started
                // from the background, and that service must then call startForeground promptly.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (ForegroundServiceStartNotAllowedException e) {
            Log.w(TAG, "startForegroundService blocked (background): " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.w(TAG, "startForegroundService failed: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "start service failed: " + e.getMessage());
        }
    }

    /**
     * Stops the service without checking the timers; that check belongs to syncWithRunningTimers.
     */
    public static void stopLongRunningService(Context context) {
        if (context == null) {
            return;
        }
        try {
            context.stopService(new Intent(context, LongRunningService.class));
        } catch (Exception e) {
            Log.w(TAG, "stop service failed: " + e.getMessage());
        }
    }
}
