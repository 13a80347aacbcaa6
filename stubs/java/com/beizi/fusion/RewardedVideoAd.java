/*
 * Stand-in for the BeiZi ad SDK (an ad service, not rebuilt here). By default it reports that no ad
 * was filled; only a test's own call to AdSdk.setFillForTesting(true) makes ads load, play to the
 * end and reward.
 */
package com.beizi.fusion;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId, RewardedVideoAdListener listener,
                           long timeoutMillis, int orientation) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            loaded = AdSdk.fill;
            if (loaded) {
                listener.onRewardedVideoAdLoaded();
            } else {
                listener.onRewardedVideoAdFailedToLoad(AdSdk.NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Plays the whole video at once: shown, rewarded, complete, then closed. */
    public void showAd(Activity activity) {
        loaded = false;
        handler.post(() -> {
            listener.onRewardedVideoAdShown();
            listener.onRewarded();
            listener.onRewardedVideoComplete();
            listener.onRewardedVideoAdClosed();
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
