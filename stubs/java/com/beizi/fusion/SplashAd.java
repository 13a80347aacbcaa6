/*
 * Stand-in for the BeiZi ad SDK (an ad service, not rebuilt here). By default it reports that no ad
 * was filled; only a test's own call to AdSdk.setFillForTesting(true) makes ads load, play to the
 * end and reward.
 */
package com.beizi.fusion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class SplashAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdListener listener;

    public SplashAd(Context context, View skipView, String placementId, AdListener listener, long timeoutMillis) {
        this.listener = listener;
    }

    public void loadAd(int width, int height) {
        handler.post(() -> {
            if (AdSdk.fill) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(AdSdk.NO_FILL);
            }
        });
    }

    public void show(ViewGroup container) {
        listener.onAdShown();
        handler.post(listener::onAdClosed);
    }

    public void cancel(Context context) {
        handler.removeCallbacksAndMessages(null);
    }
}
