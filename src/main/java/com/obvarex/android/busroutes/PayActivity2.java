/*
 * Shows a one-time no-ads in-app product, loads its store price and runs its purchase through the
 * app's BillingManager. onCreate builds the UI with the confirm button disabled and creates the
 * manager last, with a NoAdsBillingListener. When setup finishes, the listener starts a purchase
 * query and a SKU details query; the details fill the price label. The purchase query result
 * decides whether the button is enabled, so the button is never usable before that callback. A
 * completed purchase arrives in onPurchasesUpdated, which stores its time in preferences, uploads
 * it through RouteService and disables the button again.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.billing.SkuCatalog;

import java.util.List;

public class PayActivity2 extends AppCompatActivity {
    /**
     * Package-private so the inner listener can reach it. It is null until the end of onCreate,
     * which is why the click handlers check it.
     */
    com.obvarex.android.busroutes.billing.BillingManager billingManager;
    /**
     * Set in onCreate and used as the Context for preference reads and writes.
     */
    private PayActivity2 activity;
    private Context context;
    private Button confirmButton;
    private FirebaseAnalytics analytics;
    private RouteService purchaseTracker;
    private boolean hasFeaturePermission;
    private boolean hasNoAdsPurchase;
    /**
     * Set by the confirm click and passed to initiatePurchaseFlow.
     */
    String skuId="";
    String lastPurchasedSku ="";
    /**
     * Hard-coded amount reported with uploadPayment, not the store price. It stays 0 until the
     * confirm button is clicked in this activity instance.
     */
    float price=0;
    /**
     * Currency code followed by the store's formatted price. For example, "USD" and "$3.49" give
     * "USD$3.49".
     */
    String priceText="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so any locale change it makes is in place when the layout
        // and its strings are inflated.
        if(MyApplication.alwaysEnglish){
            AppUtils.restoreDefaultLanguage(this);
        }

        setContentView(R.layout.activity_pay);

        activity=PayActivity2.this;
        context = this;
        analytics= FirebaseAnalytics.getInstance(this);
        purchaseTracker=new RouteService(this);

        // setStatusBarColor exists only from API 21. Clearing the translucent flag and adding the
        // system-bar-background flag are what let the color take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Set only status bar is colored
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        confirmButton=(Button)findViewById(R.id.btnConfirm);
        // Stays disabled until onQueryInAppPurchasesFinished finds no recorded purchase time.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fixes the SKU and the reported amount before launching, so a later
                // onPurchasesUpdated uploads this price.
                price=3.49f;
                skuId="busroutes_noads_1";
                logEvent("Purchase_no_ads_service");
                Log.d("BusRoutes", "PayActivity: Launching purchase flow---");
                // The flow launches only when the manager exists and its last client response is
                // OK. Otherwise the response code is logged to analytics, with 999 when the
                // manager is not yet created, and the user sees nothing.
                if(billingManager!=null && billingManager.billingClientResponseCode == BillingClient.BillingResponse.OK) {
                    logEvent("BillingClient_response_ok_INAPP");
                    billingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP);
                } else {
                    int responseCode=billingManager==null?999:billingManager.billingClientResponseCode;
                    Bundle update=new Bundle();
                    update.putInt("responseCode", responseCode);
                    analytics.logEvent("Billing_response_NOT_ok_INAPP", update);
                }
            }
        });

        View paymentView=(View)findViewById(R.id.llPayment);
        paymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Diagnostic tap: a snackbar reports billing availability. BILLING_UNAVAILABLE
                // gets its own message, and every other non-OK code shares the default one.
                int responseCode= billingManager.billingClientResponseCode;
                if(billingManager!=null && responseCode == BillingClient.BillingResponse.OK) {
                    Snackbar.make(findViewById(R.id.constraintLayout), "Google INAPPBILLING available", Snackbar.LENGTH_SHORT).show();
                } else {
                    int stringId=R.string.error_billing_default;
                    if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE)
                    {
                        stringId=R.string.error_billing_unavailable;
                    }
                    Snackbar.make(findViewById(R.id.constraintLayout), getString(stringId), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // Created after the views are wired, because its setup callback is what eventually sets
        // the price label and enables the button.
        billingManager = new com.obvarex.android.busroutes.billing.BillingManager(this, new NoAdsBillingListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BusRoutes", "Pay: onResume()---");
        logEvent("Resume_Pay");
        // Re-queries only once the client is OK. On the first resume, setup may still be pending,
        // and the setup callback runs its own query.
        if(billingManager!=null && billingManager.billingClientResponseCode == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }
    }

    @Override
    public void onDestroy() {
        if(billingManager!=null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty. The toolbar home
        // button is handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the activity and still passes the item to super.
        if (id == android.R.id.home){
            Log.d("BusRoutes", "Pay: home pressed---");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs. Purchase results reach this screen through the billing listener instead.
        Log.d("BusRoutes", "Pay："+"onActivityResult(" + requestCode + "," + resultCode + ","+data);
    }

    /**
     * Every event carries the device id and the current time in milliseconds.
     */
    private void logEvent(String event){
        Bundle update=new Bundle();
        update.putString("aid", AppUtils.getDeviceId(context));
        update.putLong("time",System.currentTimeMillis());
        analytics.logEvent(event, update);
    }

    /**
     * Receives BillingManager callbacks and updates this activity's fields and views.
     */
    final class NoAdsBillingListener implements com.obvarex.android.busroutes.billing.BillingManager.BillingListener {
        @Override
        public void onBillingManagerSetupFinished() {

            Log.d("BusRoutes", "Pay: onBillingManagerSetupFinished---");

            // Both queries are asynchronous, so their results can arrive in either order.
            billingManager.queryPurchases();
            PayActivity2 activity= PayActivity2.this;

            List<String> skuList= SkuCatalog.getSkuList(BillingClient.SkuType.INAPP);
            PayActivity2.this.billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // 0 is the billing library's OK code. On any other code the price label keeps
                    // its layout text.
                    if (responseCode != 0) {
                        Log.e("BusRoutes", "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: " + responseCode);
                        activity.logEvent("Error_Query_SKU");
                        return;
                    }
                    // A null or empty list does nothing: no log and no label change.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        boolean gotProduct = false;
                        for (SkuDetails skuItem : skuDetailsList) {
                            if (skuItem.getSku().equals("busroutes_noads_1")){
                                String price = skuItem.getPrice();
                                String currency= skuItem.getPriceCurrencyCode();
                                activity.priceText = currency + price;
                                TextView tvPayment = (TextView) findViewById(R.id.tvPayment);
                                tvPayment.setText(activity.priceText);
                                Log.d("BusRoutes", "price for busroutes_noads_1 is: " + price);
                                gotProduct = true;
                                break;
                            }
                        }

                        // The product was absent from the list. A snackbar appears only in
                        // always-English mode; otherwise the miss is just logged.
                        if (gotProduct == false) {
                            activity.logEvent("Error_No_product");
                            if(MyApplication.alwaysEnglish) {
                                Snackbar.make(findViewById(R.id.constraintLayout), "Please set to use your country language instead of English, then restart the app.", Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onQuerySubscriptionsFinished(List<Purchase> purchases) {

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchasesList) {
            // The flags are reset on each call, so they reflect only the list passed in.
            hasFeaturePermission = false;
            hasNoAdsPurchase = false;
            for (Purchase purchase : purchasesList) {
                long purchaseTime = purchase.getPurchaseTime();
                // SKUs other than the two listed are ignored.
                switch (purchase.getSku()) {
                    case "busroutes_noads_1":
                        Log.d("BusRoutes", "You have got no ads service! Congratulations!");
                        logEvent("PurchasesUpdated_No_ads_service");
                        hasNoAdsPurchase = true;
                        // Stores the time that onQueryInAppPurchasesFinished later compares
                        // against 10000.
                        AppUtils.setPrefLong(activity, "PREF_TIME_PAID_NOADS_SERVICE",purchaseTime);
                        // Uploads the price field set by the confirm click.
                        purchaseTracker.uploadPayment(AppUtils.getDeviceId(activity), getString(R.string.app_name_en), getString(R.string.app_version), purchase.getSku(), price);

                        Snackbar.make(findViewById(R.id.constraintLayout), "You have got no_ads_service, Congratulations!", Snackbar.LENGTH_SHORT).show();
                        confirmButton.setEnabled(false);
                        break;
                    case "busroutes_3months_subscription_1":
                        Log.d("BusRoutes", "You have got annual feature permission! Congratulations!");
                        logEvent("PurchasesUpdated_3months_admission");
                        hasFeaturePermission = true;
                        // The subscription SKU stores its time under its own key and does not
                        // touch the button.
                        AppUtils.setPrefLong(activity, "pref_3months_feature_permission_purchase_time",purchaseTime);
                        break;
                }
            }
        }

        @Override
        public void onQueryInAppPurchasesFinished(List<Purchase> purchases) {
            // A null list skips straight to the stored-preference check below.
            if (purchases != null) {
                Log.d("BusRoutes", "onQueryInAppPurchasesFinished, size:" + purchases.size());

                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals("busroutes_noads_1")) {
                        Log.d("BusRoutes", "purchaseTime:" + purchase.getPurchaseTime());
                        // The first matching purchase with a time above 10000 disables the button,
                        // shows the thank-you text, refreshes the stored time and returns, so the
                        // fallback below never runs.
                        if (purchase.getPurchaseTime() > 10000) {
                            confirmButton.setEnabled(false);
                            confirmButton.setText(getString(R.string.thanks_for_payment, AppUtils.formatTimestamp(purchase.getPurchaseTime(),10)));
                            AppUtils.setPrefLong(activity, "PREF_TIME_PAID_NOADS_SERVICE",purchase.getPurchaseTime());
                            return;
                        }
                    }
                }
            }

            // Fallback when the query showed no qualifying purchase. A stored time at or below
            // 10000, including the default 0 when nothing is stored, enables the button. A larger
            // stored time, such as one written by an earlier onPurchasesUpdated, keeps it
            // disabled.
            if ((AppUtils.getPrefLong(activity,"PREF_TIME_PAID_NOADS_SERVICE",0)<=10000))
            {
                Log.d("BusRoutes", "Enable btnConfirm---");
                confirmButton.setEnabled(true);
            }
            else
            {
                Log.d("BusRoutes", "TIME_PAID_NOADS:" + AppUtils.getPrefLong(activity,"PREF_TIME_PAID_NOADS_SERVICE",0));
            }
        }

        @Override
        public void onConsumeFinished(String token, int responseCode) {
            // Only logs. This screen issues no consumption of its own.
            Log.d("BusRoutes", "Consumption finished. Purchase token: " + token + ", result: " + responseCode);
        }
    }
}
