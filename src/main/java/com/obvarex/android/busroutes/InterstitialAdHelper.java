/*
 * Decides once per instance, at random, whether an interstitial ad is used, and if so creates it
 * and starts loading it right away. showInterstitial later shows it only if loading has finished.
 * The shown, opened and not-loaded cases are sent to Firebase Analytics through logEvent, each
 * with the device id and the current time.
 */
package com.obvarex.android.busroutes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

/** 封装插页广告的加载、事件处理和显示操作 */
public final class InterstitialAdHelper {
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics analytics;
    private String androidId;
    private boolean adEnabled;

    public InterstitialAdHelper(Activity activity, double adProbability) {
        analytics = FirebaseAnalytics.getInstance(activity);
        androidId = AppUtils.getDeviceId(activity);
        // Math.random() lies in [0, 1), so a probability of 0 never enables ads and 1 always does,
        // while 0.3 enables them for about three instances in ten.
        adEnabled = Math.random() < adProbability;
        if (adEnabled) {
            // 初始化Admob插页广告
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_unit_id));
            interstitialAd.setAdListener(new InterstitialListener(activity) {
                @Override
                public final void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("BusRoutes", "Admob Interstitial: onAdLoaded---");
                }
                @Override
                public final void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Log.d("BusRoutes", "Admob Interstitial: onAdFailedToLoad:" + i);
                }
                @Override
                public final void onAdOpened() {
                    super.onAdOpened();
                    logEvent("InterstitialShow_admob_opened");
                }
            });
            // Loading starts in the constructor so the ad can be ready by the time
            // showInterstitial is called.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public final void showInterstitial() {
        if (adEnabled) {
            // 广告可能尚未加载完成
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                logEvent("InterstitialShow_admob_show");
            } else {
                Log.d("BusRoutes", "Both InterstialAd not Loaded-----");
                logEvent("InterstitialShow_notLoaded");
            }
        } else {
            Log.d("BusRoutes", "No InterstialAd---");
        }
    }

    /**
     * Send an event with the provided event name.
     */
    final void logEvent(String eventName) {
        // Each event carries the device id under "aid" and the send time in milliseconds under
        // "time".
        Bundle bundle = new Bundle();
        bundle.putString("aid", androidId);
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, bundle);
    }
}
