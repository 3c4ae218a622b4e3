// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView: an empty banner view whose ad never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** No ad ever arrives: nothing is shown and no listener method is called. */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * These lifecycle calls do nothing here; the library pauses, resumes and releases the ad.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
