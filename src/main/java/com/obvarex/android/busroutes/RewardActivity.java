/*
 * Offers two ways to unlock features: watching a rewarded video ad, where each reward adds to a
 * counter kept in the "pref_feature_permissions" preference, or buying a subscription through
 * BillingManager. onCreate restores the counter, starts the first video load and creates the
 * billing manager. Billing results come back through RewardBillingListener, which writes purchase
 * times into preferences and reports a new subscription through RouteService. The ad callbacks
 * load the next video after each one is closed, so the watch button usually has one ready.
 * Purchases are queried again on resume, but only while the billing client's last response code is
 * OK.
 */
package com.obvarex.android.busroutes;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.billing.BillingManager;

import java.util.List;

public class RewardActivity extends AppCompatActivity
        implements View.OnClickListener, RewardedVideoAdListener {
    /**
     * Holds this activity so the inner listener can reach billingManager and pass the activity as
     * the Context for preference writes.
     */
    private RewardActivity activity;
    private RewardedVideoAd rewardedVideoAd;
    private FirebaseAnalytics analytics;
    private RouteService purchaseReporter;
    BillingManager billingManager;
    /**
     * Copy of the persisted reward total: read once in onCreate, then incremented and written back
     * on every reward. Nothing in this class resets it.
     */
    private int rewardCount =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the restored language rather
        // than the forced one.
        if (MyApplication.alwaysEnglish){
            AppUtils.restoreDefaultLanguage(this);
        }
        setContentView(R.layout.activity_reward);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        activity =this;
        analytics = FirebaseAnalytics.getInstance(this);
        purchaseReporter = new RouteService(this);
        // Restoring the stored total lets rewards accumulate across visits instead of starting
        // again at zero.
        rewardCount = AppUtils.getPrefInt(this, "pref_feature_permissions", 0);

        findViewById(R.id.btnSubscribe).setOnClickListener(this);
        findViewById(R.id.btnWatchVideo).setOnClickListener(this);

        // admob init and load rewarded video
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is registered before the first loadAd so that the load and reward callbacks
        // for that request reach this activity.
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideo();

        // Created last; when setup finishes, onBillingManagerSetupFinished runs the first purchase
        // query.
        billingManager = new BillingManager(this, new RewardBillingListener());
    }

    private void loadRewardedVideo() {
        // onDestroy sets the ad to null, so a load requested after teardown (for example from a
        // late close callback) does nothing.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.loadAd(getString(R.string.rewardedVideo_unit_id),
                    new AdRequest.Builder().build());
        }
    }
    /**
     * Every analytics event from this screen carries the device id and the current epoch
     * milliseconds.
     */
    private void logEvent(String event){
        Bundle bundle=new Bundle();
        bundle.putString("aid",AppUtils.getDeviceId(this));
        bundle.putLong("time",System.currentTimeMillis());
        analytics.logEvent(event,bundle);
    }
    private void showSnackbar(String msg){
        Snackbar.make(findViewById(R.id.constraintLayout),msg, Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        rewardedVideoAd.resume(this);
        logEvent("Resume_reward");
        Log.d("BusRoutes","Reward: onResume---");
        // re-query purchases if the billing client is connected
        if (billingManager != null) {
            // Before billing setup has reported OK, the query is left to
            // onBillingManagerSetupFinished, which avoids querying an unconnected client.
            if(billingManager.billingClientResponseCode == BillingClient.BillingResponse.OK) {
                billingManager.queryPurchases();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        rewardedVideoAd.pause(this);
        Log.d("BusRoutes","Reward: onPause()---");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("BusRoutes","Reward:onStart---");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BusRoutes","Reward:onStop---");
    }

    @Override
    public void onDestroy() {
        // The ad is released and set to null before super.onDestroy so that later callbacks see no
        // instance. The billing manager's connection is released as well.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
            rewardedVideoAd = null;
        }
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
        Log.d("BusRoutes","Reward:onDestroy---");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Log.d("BusRoutes","Reward :home pressed------");
            // The toolbar's up arrow just closes this screen. The item is still passed to super
            // afterwards.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubscribe:
                logEvent("Action_Subscribe_3months_features");
                int billingResponseCode = billingManager.billingClientResponseCode;
                boolean canReport = false;
                // The purchase flow starts only when the last billing response was OK. Otherwise
                // the response code is logged and a message is shown instead.
                if (billingManager != null && billingResponseCode
                        == BillingClient.BillingResponse.OK) {
                    canReport = true;
                }
                if (canReport){
                    logEvent("BillingClient_response_ok_SUBS");
                    billingManager.initiatePurchaseFlow("busroutes_3months_subscription_1",
                            BillingClient.SkuType.SUBS);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("responseCode",billingResponseCode);
                    analytics.logEvent("Billing_response_NOT_ok_SUBS",bundle);
                    // In forced-English mode the user is asked to switch language. Otherwise
                    // BILLING_UNAVAILABLE gets its own message and every other code gets the
                    // default error.
                    if (MyApplication.alwaysEnglish){
                        showSnackbar("Please set to use your country language instead of English"
                                +", then restart the app.");
                    }else {
                        showSnackbar(getString(
                                billingResponseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE
                                ? R.string.error_billing_unavailable
                                : R.string.error_billing_default));
                    }
                }
                break;
            case R.id.btnWatchVideo:
                logEvent("Action_Watch_video");
                // If no ad is ready, a new load starts and the user is asked to wait. A later tap
                // after onRewardedVideoAdLoaded shows the video.
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                } else {
                    loadRewardedVideo();
                    showSnackbar(getString(R.string.wait_for_video_download));
                }
                break;
        }
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Log.d("BusRoutes","Admob RewardedVideo: onRewarded! currency: " + reward.getType()
                + "  amount: " + reward.getAmount());
        logEvent("Rewarded_admob");
        rewardCount++;
        AppUtils.setPrefInt(this,"pref_feature_permissions",rewardCount);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("BusRoutes","Admob RewardedVideo: onRewardedVideoAdLeftApplication---");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("BusRoutes","Admob RewardedVideo: onRewardedVideoAdClosed---");
        loadRewardedVideo();
        if (rewardCount>0) {
            showSnackbar(getString(R.string.total_permissions,rewardCount));
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int error) {
        Log.d("BusRoutes","Admob RewardedVideo: onRewardedVideoAdFailedToLoad---");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d("BusRoutes","Admob RewardedVideo: onRewardedVideoAdLoaded---");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("BusRoutes","Admob RewardedVideo: onRewardedVideoAdOpened---");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("BusRoutes","Admob RewardedVideo: onRewardedVideoStarted---");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d("BusRoutes","Admob RewardedVideo: onRewardedVideoCompleted---");
        logEvent("Rewarded_admob_videoCompleted");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Receives BillingManager callbacks and turns purchase results into preference values,
     * snackbars and a payment report.
     */
    final class RewardBillingListener implements BillingManager.BillingListener {
        RewardBillingListener(){ }

        @Override
        public final void onBillingManagerSetupFinished() {
            // re-query the purchased items
            activity.billingManager.queryPurchases();
        }

        @Override
        public final void onPurchasesUpdated(List<Purchase> purchases) {
            logEvent("PurchasesUpdated_return_SUBS");
            for (Purchase purchase : purchases) {
                long t = purchase.getPurchaseTime();
                switch (purchase.getSku()){
                    case "busroutes_noads_1":
                        Log.d("BusRoutes","You have got no ads service! Congratulations!");
                        AppUtils.setPrefLong(activity,"PREF_TIME_PAID_NOADS_SERVICE",t);
                        break;
                    case "busroutes_3months_subscription_1":
                        Log.d("BusRoutes","You have got annual feature permission! Congratulations!");
                        AppUtils.setPrefLong(activity,
                                "pref_3months_feature_permission_purchase_time",t);
                        logEvent("PurchasesUpdated_feature_permission");
                        showSnackbar(getString(R.string.feature_permission_period,
                                AppUtils.formatTimestamp(t,19)));
                        purchaseReporter.uploadPayment(AppUtils.getDeviceId(activity),
                                getString(R.string.app_name_en),getString(R.string.app_version),
                                purchase.getSku(),(float)2.99);
                        break;
                }
            }
        }

        @Override
        public final void onQueryInAppPurchasesFinished(List<Purchase> purchases) {
        }

        @Override
        public final void onQuerySubscriptionsFinished(List<Purchase> purchases) {
            //scan all purchase items and find the latest feature permission item
            long newestTime = 0;
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals("busroutes_3months_subscription_1")){
                    if (purchase.getPurchaseTime() > newestTime) {
                        newestTime = purchase.getPurchaseTime();
                    }
                }
            }
            AppUtils.setPrefLong(activity,
                    "pref_3months_feature_permission_purchase_time",newestTime);
        }

        @Override
        public final void onConsumeFinished(String token, int result) {
            Log.d("BusRoutes","Consumption finished. Purchase token: " + token +
                            ", result: " + result);
        }
    }
}
