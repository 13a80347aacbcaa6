/*
 * Stand-in for the BeiZi ad SDK (an ad service, not rebuilt here). By default it reports that no ad
 * was filled; only a test's own call to AdSdk.setFillForTesting(true) makes ads load, play to the
 * end and reward.
 */
package com.beizi.fusion;

public interface RewardedVideoAdListener {
    void onRewarded();

    void onRewardedVideoClick();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoCacheSuccess();

    void onRewardedVideoAdShown();

    void onRewardedVideoAdClosed();

    void onRewardedVideoComplete();

    void onRewardedVideoPlayError();
}
