// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds: SDK set-up and the rewarded video ad, which never loads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    /**
     * Does nothing here; the library starts the SDK.
     */
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    /** One shared instance, as in the real SDK, so a test can reach the one the app uses. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) rewardedVideoAd = new NeverLoadingRewardedVideoAd();
        return rewardedVideoAd;
    }

    private static final class NeverLoadingRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;

        @Override public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }
        @Override public RewardedVideoAdListener getRewardedVideoAdListener() { return listener; }
        /**
         * No load callback ever follows, neither loaded nor failed, unlike the library.
         */
        @Override public void loadAd(String adUnitId, AdRequest request) { }
        @Override public boolean isLoaded() { return false; }
        @Override public void show() { }
        @Override public void resume(Context context) { }
        @Override public void pause(Context context) { }
        @Override public void destroy(Context context) { }
    }
}
