/*
 * Decides which saved boss entries the user may add or act on, from a paywall switch, login plus
 * membership expiry, a free quota, and reward-video grants kept by RewardQuota. In
 * getOperableCollectionIds, members, or everyone when the paywall is off, get every id. Others get
 * the oldest entries up to the quota plus reward-unlocked ids, and the result is cached briefly.
 * ensureCanAdd and ensureCanOperate run the caller's action when allowed, and otherwise offer a
 * reward video or membership. Login and payment are requested through local WXLOGIN and ZANZHU
 * broadcasts.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 会员状态与「boss 列表可操作数」计算、操作管控校验。
 */
public final class VipAccessHelper {

    /**
     * The class is static-only and never instantiated.
     */
    private VipAccessHelper() {
    }

    public static boolean isPayWallEnabled(Context context) {
        UserData ud = new UserData(context);
        // A missing isneedcoin flag defaults to "1", so the paywall is on unless turned off.
        return "1".equals(ud.getDate("isneedcoin", "1"));
    }

    public static boolean isLoggedIn(Context context) {
        UserData ud = new UserData(context);
        return "1".equals(ud.getDate("isLogin", "0"));
    }

    public static boolean isVipActive(Context context) {
        // Both login and an unexpired "expire" date are required.
        return isLoggedIn(context) && Utils.isNotExpired(context);
    }

    public static int getFreeQuota(Context context) {
        UserData ud = new UserData(context);
        // Defaults to 2 when unset. A negative stored value is clamped to 0.
        return Math.max(0, ud.getInt("bosscount", 2));
    }

    public static int getBossCount(Context context) {
        // Counts every stored entry. The context argument is not used.
        return RealmHelper.getInstance().getCollectionList().size();
    }

    /** 是否允许新增 */
    public static boolean canAddBoss(Context context) {
        // Checked in order: paywall off, active member, below the free quota, then a pending
        // reward slot. Example: quota 2, two entries and no pending grant returns false.
        if (!isPayWallEnabled(context)) {
            return true;
        }
        if (isVipActive(context)) {
            return true;
        }
        if (getBossCount(context) < getFreeQuota(context)) {
            return true;
        }
        return RewardQuota.getPendingAdd(context) > 0;
    }

    /**
     * Snapshot of the inputs used for the last result. It is reused only within 800 ms and only
     * when every input matches.
     */
    private static Set<Integer> operableCache;
    private static long operableCacheAt;
    private static boolean operableCacheVip;
    private static int operableCacheQuota;
    private static int operableCachePending;
    private static String operableCacheUnlock;

    /** 清除可操作缓存 */
    public static void invalidateCache() {
        // The cache key does not include the collection list. Call this after adding or deleting
        // entries, or the old set may be returned for up to 800 ms.
        operableCache = null;
    }

    /** 该 collection 是否在可操作范围内 */
    public static boolean canOperateBoss(Context context, int collectionId) {
        return getOperableCollectionIds(context).contains(collectionId);
    }

    public static Set<Integer> getOperableCollectionIds(Context context) {
        boolean payWall = isPayWallEnabled(context);
        // Treated as a member when the paywall is disabled.
        boolean vip = !payWall || isVipActive(context);
        int quota = getFreeQuota(context);
        int pending = RewardQuota.getPendingAdd(context);
        String unlockFp = RewardQuota.unlockFingerprint(context);
        long now = System.currentTimeMillis();
        if (operableCache != null && now - operableCacheAt < 800
                && operableCacheVip == vip
                && operableCacheQuota == quota
                && operableCachePending == pending
                && unlockFp.equals(operableCacheUnlock)) {
            return operableCache;
        }
        // The list is copied so that sorting does not reorder the list owned by RealmHelper.
        List<Collection> list = new ArrayList<>(
                RealmHelper.getInstance().getCollectionList());
        Set<Integer> ids = new HashSet<>();
        if (vip) {
            for (int i = 0; i < list.size(); i++) {
                ids.add(list.get(i).getId());
            }
        } else {
            // Oldest first, with ties broken by id, so free slots always go to the same entries.
            // Example: times 30, 10, 20 for ids 3, 1, 2 sort to 1, 2, 3, and quota 2 yields {1,
            // 2}.
            Collections.sort(list, new Comparator<Collection>() {
                @Override
                public int compare(Collection a, Collection b) {
                    long ta = a.getTime();
                    long tb = b.getTime();
                    if (ta == tb) {
                        return Integer.compare(a.getId(), b.getId());
                    }
                    return Long.compare(ta, tb);
                }
            });
            // min handles having fewer entries than the quota.
            int freeCount = Math.min(quota, list.size());
            for (int i = 0; i < freeCount; i++) {
                ids.add(list.get(i).getId());
            }
            // Reward-unlocked ids are added even if they are not in the list, and the set removes
            // duplicates.
            for (Integer uid : RewardQuota.getUnlockIds(context)) {
                ids.add(uid);
            }
        }
        // The cached set is the same instance that is returned, so callers should not modify it.
        operableCache = ids;
        operableCacheAt = now;
        operableCacheVip = vip;
        operableCacheQuota = quota;
        operableCachePending = pending;
        operableCacheUnlock = unlockFp;
        return ids;
    }

    public static void ensureCanAdd(Context context, final Runnable onAllowed) {
        if (canAddBoss(context)) {
            if (onAllowed != null) {
                onAllowed.run();
            }
            return;
        }
        // -1 marks the add path, which has no target entry.
        showRewardOrPay(context, true, -1, onAllowed);
    }

    public static void ensureCanOperate(Context context, final int collectionId,
                                        final Runnable onAllowed) {
        if (canOperateBoss(context, collectionId)) {
            if (onAllowed != null) {
                onAllowed.run();
            }
            return;
        }
        showRewardOrPay(context, false, collectionId, onAllowed);
    }

    private static void showRewardOrPay(Context context, final boolean forAdd,
                                        final int collectionId,
                                        final Runnable onAllowed) {
        // Without an Activity no dialog can be shown, so a toast is shown and login or payment is
        // requested instead.
        final Activity activity = asActivity(context);
        if (activity == null) {
            Toast.makeText(context, "请到主界面看视频解锁，或开通会员", Toast.LENGTH_SHORT).show();
            openPayOrLogin(context);
            return;
        }
        // A reward video is offered only when ads are enabled and RewardQuota still allows a watch
        // today.
        boolean canReward = BeiZiAds.isAdEnabled(activity)
                && RewardQuota.canWatch(activity);
        String title = forAdd ? "免费名额已用完" : "该 Boss 已锁定";
        String message;
        if (canReward) {
            int remain = RewardQuota.remainingWatches(activity);
            message = forAdd
                    ? "看完视频可额外添加 1 个 Boss（今日有效，还可看 " + remain + " 次）"
                    : "看完视频可解锁该 Boss 至今天结束（还可看 " + remain + " 次）";
        } else if (BeiZiAds.isAdEnabled(activity) && !RewardQuota.canWatch(activity)) {
            message = "今日看视频次数已用完，开通会员可无限使用";
        } else {
            message = forAdd ? "开通会员可无限添加" : "开通会员后可继续使用超额 Boss";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setNeutralButton("开通会员", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        openPayOrLogin(activity);
                    }
                });
        // "Watch video" appears only when a reward is possible. Cancel just closes the dialog.
        if (canReward) {
            builder.setPositiveButton("看视频", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    playRewarded(activity, forAdd, collectionId, onAllowed);
                }
            });
        }
        builder.show();
    }

    private static void playRewarded(final Activity activity, final boolean forAdd,
                                     final int collectionId,
                                     final Runnable onAllowed) {
        // Pending adds and the unlock fingerprint are both part of the cache key, so the grant
        // forces the next check to recompute before onAllowed runs.
        RewardedVideoHelper.get().show(activity, new RewardedVideoHelper.Callback() {
            @Override
            public void onRewarded() {
                if (forAdd) {
                    RewardQuota.grantPendingAdd(activity);
                    Toast.makeText(activity, "已获得今日额外名额", Toast.LENGTH_SHORT).show();
                } else {
                    RewardQuota.grantUnlock(activity, collectionId);
                    Toast.makeText(activity, "已解锁至今天结束", Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent("REFRESHBOSSLIST");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                if (onAllowed != null) {
                    onAllowed.run();
                }
            }

            @Override
            public void onFailed(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                // Only failure messages containing one of the two checked substrings lead on to
                // login or payment.
                if (message != null && (message.contains("暂无") || message.contains("失败"))) {
                    openPayOrLogin(activity);
                }
            }
        });
    }

    public static Activity asActivity(Context context) {
        Context ctx = context;
        // Unwraps nested ContextWrappers until an Activity is found. Returns null for an
        // Application or any other non-Activity base context.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /** 未登录发送登录广播；已登录发送支付广播 */
    public static void openPayOrLogin(Context context) {
        // Logged-out users are sent to login first. Logged-in users go to payment.
        if (!isLoggedIn(context)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("WXLOGIN"));
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ZANZHU"));
        }
    }
}
