/*
 * Stand-in for the BeiZi ad SDK (an ad service, not rebuilt here). By default it reports that no ad
 * was filled; only a test's own call to AdSdk.setFillForTesting(true) makes ads load, play to the
 * end and reward.
 */
package com.beizi.fusion;

public interface AdListener {
    void onAdLoaded();

    void onAdShown();

    void onAdFailedToLoad(int errorCode);

    void onAdClosed();

    void onAdTick(long millisUntilFinished);

    void onAdClicked();
}
