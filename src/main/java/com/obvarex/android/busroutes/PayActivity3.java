/*
 * Sells a consumable in-app product for geocoding planning, using the same BillingManager
 * lifecycle as the no-ads screen but adding consumption and a local database record. onCreate sets
 * the hint text, wires the buttons with the confirm button disabled, creates the BillingManager
 * with a GeocodingBillingListener and opens BusRouteDatabase. Setup completion only queries SKU
 * details; finding the product sets the price label and enables the confirm button. Each completed
 * purchase is scheduled for consumption, recorded with saveFeatureUsage, uploaded through
 * RouteService, and then the button is disabled. onDestroy releases the manager and closes the
 * database.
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
import com.obvarex.android.busroutes.billing.BillingManager;
import com.obvarex.android.busroutes.billing.BillingManager.ConsumeListener;
import com.obvarex.android.busroutes.billing.BillingManager.ConsumeTask;
import com.obvarex.android.busroutes.billing.SkuCatalog;

import java.util.HashSet;
import java.util.List;

public class PayActivity3 extends AppCompatActivity {
    /**
     * Package-private so the inner listener can reach it. It is null until near the end of
     * onCreate, which is why the click handler checks it.
     */
    com.obvarex.android.busroutes.billing.BillingManager billingManager;
    /**
     * Only this instance's open() is called. Later database calls are static, and this field's
     * non-null check gates them.
     */
    private BusRouteDatabase permissionHelper;
    /**
     * Package-private because the SKU details callback enables it through the activity reference.
     */
    Button confirmButton;
    String skuId="";
    /**
     * Last SKU seen by consumePurchase, whether or not it was consumed.
     */
    String purchasedSku ="";
    String priceText="";
    /**
     * Hard-coded amount reported with uploadPayment. It stays 0 until the confirm button is
     * clicked in this activity instance.
     */
    float price=0;

    private Context context;
    private FirebaseAnalytics analytics;
    private RouteService purchaseTracker;
    private PayActivity3 activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so any locale change it makes applies to the inflated
        // layout.
        if(MyApplication.alwaysEnglish){
            AppUtils.restoreDefaultLanguage(this);
        }

        setContentView(R.layout.activity_pay3);

        activity=PayActivity3.this;
        context = this;
        analytics= FirebaseAnalytics.getInstance(context);
        purchaseTracker=new RouteService(this);

        // setStatusBarColor exists only from API 21. The two flag changes let the color show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Set only status bar is colored
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView tvHint1=(TextView)findViewById(R.id.tvHint1);
        // The 50 is a format argument inserted into the hint string resource.
        tvHint1.setText(getString(R.string.hint_google_feature_pay2, 50));

        View paymentView=(View)findViewById(R.id.llPayment);
        paymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Diagnostic tap: BILLING_UNAVAILABLE gets its own message, and every other non-OK
                // code shares the default.
                int responseCode= billingManager.billingClientResponseCode;
                if(billingManager!=null && responseCode == BillingClient.BillingResponse.OK) {
                    Snackbar.make(findViewById(R.id.constraintLayout), "Google INAPP BILLING available", Snackbar.LENGTH_SHORT).show();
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

        confirmButton=(Button)findViewById(R.id.btnConfirm);
        // Enabled only by the SKU details callback once the product is found.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fixes the SKU and the reported amount before launching, so onPurchasesUpdated
                // uploads 0.99.
                price=0.99f;
                skuId="busroutes_geocoding_planning_2";
                logEvent("Action_Purchase_geocoding_planning");
                Log.d("BusRoutes", "Pay3: Launching purchase flow---");
                // The flow launches only when the manager exists and its client response is OK.
                // Otherwise the code is logged, with 999 when there is no manager, and the user
                // sees nothing.
                if(billingManager!=null && billingManager.billingClientResponseCode == BillingClient.BillingResponse.OK) {
                    logEvent("BillingClient_Response_ok_INAPP");
                    billingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP);
                } else {
                    int responseCode = billingManager==null ? 999:billingManager.billingClientResponseCode;
                    Bundle update=new Bundle();
                    update.putInt("responseCode", responseCode);
                    analytics.logEvent("Billing_response_NOT_ok_INAPP", update);
                }
            }
        });

        // The setup callback can arrive after the database opens, because setup completes
        // asynchronously.
        billingManager= new BillingManager(this, new GeocodingBillingListener());
        permissionHelper = new BusRouteDatabase(this);
        // Paired with the static close in onDestroy. saveFeatureUsage in onPurchasesUpdated
        // requires the database to be open.
        permissionHelper.open();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BusRoutes", "Pay3: onResume()---");
        logEvent("Resume_Pay3");
        // The purchase query results only reach onQueryInAppPurchasesFinished, which logs them.
        if(billingManager!=null && billingManager.billingClientResponseCode == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }
    }

    @Override
    public void onDestroy() {
        if(billingManager!=null) {
            billingManager.destroy();
        }
        // Closes only if onCreate got as far as creating the helper.
        if(permissionHelper != null) {
            BusRouteDatabase.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            Log.d("BusRoutes", "Pay3 :home pressed------");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BusRoutes", "Pay3: onActivityResult(" + requestCode + "," + resultCode + ","+data);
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

    // Schedules the purchase token for consumption unless it is already scheduled
    private void consumePurchase(Purchase purchase) {
        purchasedSku=purchase.getSku();
        // Only the geocoding SKU is consumed. Any other SKU just updates purchasedSku and returns.
        if (purchasedSku.equals("busroutes_geocoding_planning_2")) {
            Log.d("BusRoutes", "SKU(mytracks_geocoding_planning_2) will be consumed.");
            BillingManager manager = billingManager;
            String purchaseToken = purchase.getPurchaseToken();
            // The token set lives on the manager and is created lazily. A token already in it is
            // skipped, so the same purchase delivered twice starts only one ConsumeTask.
            if (manager.tokensToBeConsumed == null) {
                manager.tokensToBeConsumed = new HashSet<>();
            } else if (manager.tokensToBeConsumed.contains(purchaseToken)) {
                Log.i("BusRoutes", "Token was already scheduled to be consumed - skipping...");
                return;
            }
            manager.tokensToBeConsumed.add(purchaseToken);
            ConsumeListener consumeListener = new ConsumeListener(manager);
            // Consumption runs through the manager's executeServiceRequest with a ConsumeTask
            // carrying the token.
            manager.executeServiceRequest(new ConsumeTask(manager, purchaseToken, consumeListener));
        }
    }

    /**
     * Receives BillingManager callbacks and updates this activity's views, database and upload.
     */
    final class GeocodingBillingListener implements com.obvarex.android.busroutes.billing.BillingManager.BillingListener {
        @Override
        public void onBillingManagerSetupFinished() {

            Log.d("BusRoutes", "Pay3: onBillingManagerSetupFinished---");
            PayActivity3 activity= PayActivity3.this;

            // Setup queries only SKU details here. Purchases are queried only from onResume.
            List<String> skuList= SkuCatalog.getSkuList(BillingClient.SkuType.INAPP);
            PayActivity3.this.billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // 0 is the billing library's OK code. On failure the button stays disabled and
                    // the user is told to exit and retry.
                    if (responseCode != 0) {
                        Log.e("BusRoutes", "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: " + responseCode);
                        activity.logEvent("Error_Query_SKU");
                        Snackbar.make(findViewById(R.id.constraintLayout), "Error when query sku, exit to retry.", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // A null or empty list does nothing, and the button stays disabled.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        boolean gotProduct = false;
                        for (SkuDetails skuItem : skuDetailsList) {
                            if (skuItem.getSku().equals("busroutes_geocoding_planning_2")) {
                                String price = skuItem.getPrice();
                                String currency= skuItem.getPriceCurrencyCode();
                                activity.priceText = currency + price;
                                TextView tvPayment = (TextView) findViewById(R.id.tvPayment);
                                tvPayment.setText(activity.priceText);
                                // This is the only place the button is enabled, so a failed query
                                // or a missing product leaves purchase impossible.
                                activity.confirmButton.setEnabled(true);
                                Log.d("BusRoutes", "price for busroutes_geocoding_planning_2 : " + activity.priceText);
                                gotProduct = true;
                                break;
                            }
                        }

                        // The missing-product message depends on always-English mode, and the miss
                        // is logged either way.
                        if (gotProduct == false) {
                            activity.logEvent("Error_No_product");
                            if(MyApplication.alwaysEnglish) {
                                Snackbar.make(findViewById(R.id.constraintLayout), "Please set to use your country language instead of English, then restart the app.", Snackbar.LENGTH_SHORT).show();
                            }
                            else {
                                Snackbar.make(findViewById(R.id.constraintLayout), "Error of no sku.", Snackbar.LENGTH_SHORT).show();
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
            // SKUs other than the geocoding one are ignored.
            for (Purchase purchase : purchasesList) {
                switch (purchase.getSku()) {
                    case "busroutes_geocoding_planning_2":
                        // Consumption is asynchronous, so the grant below is recorded without
                        // waiting for its result.
                        consumePurchase(purchase);

                        // The grant is saved only when the helper exists and the database is open.
                        // Otherwise the user is warned, but the upload and button update below
                        // still run.
                        if(permissionHelper!= null && BusRouteDatabase.isOpen()) {
                            BusRouteDatabase.saveFeatureUsage("purchase_geocoding_planning", "detail_purchase_geocoding_planning");
                        }
                        else {
                            logEvent("Error_save_50_permission");
                            Snackbar.make(findViewById(R.id.constraintLayout), "Error of save 50 times permission on your phone.", Snackbar.LENGTH_SHORT).show();
                        }

                        // Uploads the fixed SKU string with the price field set by the confirm
                        // click.
                        purchaseTracker.uploadPayment(AppUtils.getDeviceId(activity), getString(R.string.app_name_en), getString(R.string.app_version), "busroutes_geocoding_planning_2", price);
                        // Disabled after a purchase. Only a new SKU details callback enables it
                        // again.
                        confirmButton.setEnabled(false);
                        Log.d("BusRoutes", "You have got geocoding_planning! Congratulations!");
                        logEvent("PurchasesUpdated_geocoding_planning");

                        Snackbar.make(findViewById(R.id.constraintLayout), "You have got geocoding_planning, Congratulations!", Snackbar.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        @Override
        public void onQueryInAppPurchasesFinished(List<Purchase> purchases) {
            // Only logs the first matching purchase time above 10000. No field, preference or view
            // changes, so the button state is left as the SKU details callback set it.
            if (purchases != null) {
                Log.d("BusRoutes", "onQueryInAppPurchasesFinished, size:" + purchases.size());

                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals("busroutes_geocoding_planning_2")) {
                        Log.d("BusRoutes", "purchaseTime:" + purchase.getPurchaseTime());
                        if (purchase.getPurchaseTime() > 10000) {
                            long timePaid = purchase.getPurchaseTime();
                            Log.d("BusRoutes", "TIME_PAID_of _geocoding_planning:" + timePaid);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int responseCode) {
            // Only logs the token and result code. No purchase state is updated here.
            Log.d("BusRoutes", "Consumption finished. Purchase token: " + token + ", result: " + responseCode);
        }
    }
}
