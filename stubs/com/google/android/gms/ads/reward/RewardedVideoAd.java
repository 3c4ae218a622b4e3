// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd: a rewarded video that never loads (get it from MobileAds.getRewardedVideoAdInstance).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);

    /**
     * Only tests call this (it is not in the real API, and nothing in the app may call it):
     * reports the video as watched, calling the listener's onRewarded with a RewardItem of this type and amount.
     */
    default void reportVideoWatchedForTest(String type, int amount) {
        RewardedVideoAdListener listener = getRewardedVideoAdListener();
        if (listener == null) return;
        listener.onRewarded(new RewardItem() {
            @Override public String getType() { return type; }
            @Override public int getAmount() { return amount; }
        });
    }
}
