package com.obvarex.android.busroutes;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * A Class implements AdListener. It serve for the InterstitialAd.
 */
public class InterstitialListener extends AdListener {
    private Context context;

    /**
     * All callbacks do nothing by default. onAdLeftApplication and onAdClosed are final, so
     * subclasses can only hook onAdLoaded, onAdFailedToLoad and onAdOpened.
     */
    public InterstitialListener(Context context) {
        super();
        this.context = context;
    }
    @Override
    public void onAdLoaded() {
        // Code to be executed when an ad finishes loading.
    }
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Code to be executed when an ad request fails.
    }
    @Override
    public void onAdOpened() {
        // Code to be executed when an ad opens.
    }
    @Override
    public final void onAdLeftApplication() {
    }
    @Override
    public final void onAdClosed() {
    }
}
