/*
 * Runs one rewarded video per request. show() stores the caller's callback and marks a show as
 * waiting, then either plays an already loaded ad or starts a load and arms a 7000 ms give-up
 * timer. The ad SDK's listener callbacks do the rest: load and cache success retry the show, load
 * failure or play error report failure, and closing reports reward or failure depending on whether
 * onRewarded fired during playback. All state sits in the shared singleton and is read by show,
 * preload and these callbacks, and a stored callback is delivered at most once because both notify
 * methods clear it before calling.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beizi.fusion.RewardedVideoAd;
import com.beizi.fusion.RewardedVideoAdListener;

/**
 * 激励视频：加载并展示，看完后回调 onRewarded，否则回调 onFailed。
 */
public final class RewardedVideoHelper implements RewardedVideoAdListener {

    private static final String TAG = "RewardedVideoHelper";
    private static final int ORIENTATION_PORTRAIT = 1;
    /**
     * Passed to the SDK as its load timeout; show's own timer waits this plus 2000 ms (7000 ms),
     * giving the SDK's failure callback time to arrive first.
     */
    private static final long LOAD_TIMEOUT_MS = 5000L;

    public interface Callback {
        void onRewarded();

        void onFailed(String message);
    }

    /**
     * Created lazily in get(), which is synchronized so concurrent first calls still produce a
     * single instance.
     */
    private static RewardedVideoHelper sInstance;

    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Cleared by notifyRewarded/notifyFailed before invoking it, so a second outcome for the same
     * show finds null and is dropped.
     */
    private Callback pendingCallback;
    /**
     * Set by the SDK's onRewarded during playback and only read, then reset, when the ad closes.
     */
    private boolean rewardGranted;
    /**
     * True from show() until showAd is invoked or a failure is reported; every retry path checks
     * it so nothing plays unless a caller asked.
     */
    private boolean waitingToShow;
    /**
     * Used both as the Activity to show in and as the source of the context for the preload after
     * a close.
     */
    private Activity lastActivity;

    private RewardedVideoHelper() {
    }

    public static synchronized RewardedVideoHelper get() {
        if (sInstance == null) {
            sInstance = new RewardedVideoHelper();
        }
        return sInstance;
    }

    /**
     * Skips silently for a null context, disabled ads or an active VIP; loads through the
     * application context, posted to the main thread.
     */
    public void preload(Context context) {
        if (context == null || !BeiZiAds.isAdEnabled(context) || VipAccessHelper.isVipActive(context)) {
            return;
        }
        BeiZiAds.initIfNeeded(context);
        final Context appContext = context.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadInternal(appContext);
            }
        });
    }

    /**
     * 触发一次激励视频：优先展示已缓存广告，无缓存则先加载再播放。
     */
    public void show(Activity activity, Callback callback) {
        // Assigned before the checks, so even a rejected call replaces the Activity a later load
        // would show in.
        lastActivity = activity;
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onFailed("页面已关闭");
            }
            return;
        }
        if (!BeiZiAds.isAdEnabled(activity)) {
            if (callback != null) {
                callback.onFailed("暂未开启广告");
            }
            return;
        }

        pendingCallback = callback;
        rewardGranted = false;
        waitingToShow = true;
        // Each show gets a new token so a stale timer is ignored: show A takes 1, show B takes 2,
        // and A's timer sees 1 != 2 and returns.
        final int token = ++showToken;

        BeiZiAds.initIfNeeded(activity);
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            tryShowPending();
            return;
        }

        Toast.makeText(activity, "加载广告中…", Toast.LENGTH_SHORT).show();
        loadInternal(activity.getApplicationContext());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Does nothing if the ad already started or failed, or a newer show took over.
                if (!waitingToShow || token != showToken) {
                    return;
                }
                waitingToShow = false;
                notifyFailed("暂无广告，请稍后重试或开通会员");
            }
        }, LOAD_TIMEOUT_MS + 2000L);
    }

    private int showToken;

    /**
     * No-op while an ad is on screen; reuses a loaded ad, otherwise destroys the previous instance
     * and loads a fresh one with this helper as listener.
     */
    private void loadInternal(Context context) {
        if (adShowing) {
            return;
        }
        try {
            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                tryShowPending();
                return;
            }
            if (rewardedVideoAd != null) {
                try {
                    rewardedVideoAd.destroy();
                } catch (Exception ignored) {
                }
            }
            rewardedVideoAd = new RewardedVideoAd(context, "REWARD_PLACEMENT_ID",
                    this, LOAD_TIMEOUT_MS, ORIENTATION_PORTRAIT);
            rewardedVideoAd.loadAd();
        } catch (Exception e) {
            Log.e(TAG, "loadInternal", e);
            if (waitingToShow) {
                waitingToShow = false;
                notifyFailed("广告加载失败");
            }
        }
    }

    /**
     * Set when the SDK reports the ad shown and cleared on close or play error, blocking new loads
     * meanwhile.
     */
    private boolean adShowing;

    private void tryShowPending() {
        if (!waitingToShow || rewardedVideoAd == null || !rewardedVideoAd.isLoaded()) {
            return;
        }
        Activity activity = lastActivity;
        if (activity == null || activity.isFinishing()) {
            waitingToShow = false;
            notifyFailed("页面已关闭");
            return;
        }
        // Cleared before showAd so a later loaded or cache-success callback cannot show the same
        // ad again.
        waitingToShow = false;
        rewardedVideoAd.showAd(activity);
    }

    private void notifyRewarded() {
        Callback cb = pendingCallback;
        pendingCallback = null;
        if (cb != null) {
            cb.onRewarded();
        }
    }

    private void notifyFailed(String message) {
        Callback cb = pendingCallback;
        pendingCallback = null;
        if (cb != null) {
            cb.onFailed(message);
        }
    }

    @Override
    public void onRewarded() {
        Log.i(TAG, "onRewarded");
        rewardGranted = true;
    }

    @Override
    public void onRewardedVideoClick() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.w(TAG, "reward failed to load: " + errorCode);
        // Failures of a preload with no waiting show are only logged.
        if (waitingToShow) {
            waitingToShow = false;
            notifyFailed("暂无广告，请开通会员或稍后再试");
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.i(TAG, "reward loaded");
        tryShowPending();
    }

    @Override
    public void onRewardedVideoCacheSuccess() {
        Log.i(TAG, "reward cache success");
        // Both loaded and cache-success call tryShowPending; whichever comes second finds
        // waitingToShow false and does nothing.
        tryShowPending();
    }

    @Override
    public void onRewardedVideoAdShown() {
        waitingToShow = false;
        adShowing = true;
        Log.i(TAG, "reward shown");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.i(TAG, "reward closed, granted=" + rewardGranted);
        adShowing = false;
        waitingToShow = false;
        // Copied then reset so the next show starts without a stale reward.
        boolean granted = rewardGranted;
        rewardGranted = false;
        if (granted) {
            notifyRewarded();
        } else {
            notifyFailed("未看完，未获得奖励");
        }
        // Queues the next ad so a following show can use the cached path.
        if (lastActivity != null) {
            preload(lastActivity.getApplicationContext());
        }
    }

    @Override
    public void onRewardedVideoComplete() {
        Log.i(TAG, "reward complete");
    }

    @Override
    public void onRewardedVideoPlayError() {
        adShowing = false;
        waitingToShow = false;
        notifyFailed("播放失败，请稍后重试");
    }
}
