/*
 * Wraps one BillingClient per screen. It connects in the constructor, and all later work goes
 * through executeServiceRequest, which runs a request at once when connected or after a new
 * connection succeeds. Results reach the screen's BillingListener: setup completion, purchase
 * updates from the purchase flow, in-app and subscription purchase queries, and consume results
 * through ConsumeListener. Between these calls the class keeps the last setup response code and a
 * connected flag, and destroy ends the connection and clears the flag.
 */
package com.obvarex.android.busroutes.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Connects a screen to Google Play billing and hands the results to its BillingListener. */
public class BillingManager implements PurchasesUpdatedListener {
    /** The screens' callbacks; purchase lists are never null. */
    public interface BillingListener {
        /**
         * Called only when setup returns OK; a failed setup produces no callback.
         */
        void onBillingManagerSetupFinished();
        void onConsumeFinished(String token, int responseCode);
        void onPurchasesUpdated(List<Purchase> purchases);
        /**
         * Called first by queryPurchases, followed by onQuerySubscriptionsFinished on the same
         * run.
         */
        void onQueryInAppPurchasesFinished(List<Purchase> purchases);
        void onQuerySubscriptionsFinished(List<Purchase> purchases);
    }

    /**
     * Starts as SERVICE_DISCONNECTED and holds the code of the latest setup attempt, successful or
     * not.
     */
    public int billingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    public Set<String> tokensToBeConsumed;
    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Set true only by an OK setup. It is cleared on disconnect and by destroy, and decides
     * whether executeServiceRequest runs a request now or reconnects first.
     */
    private boolean connected;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // This manager is the client's purchases listener, so purchase-flow results arrive in
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Connecting starts as soon as the manager exists; the listener hears about it only if
        // setup succeeds.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.listener.onBillingManagerSetupFinished();
            }
        });
    }

    private void startServiceConnection(final Runnable onSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d("BusRoutes", "Billing setup finished: " + responseCode);
                billingClientResponseCode = responseCode;
                // Any code other than OK leaves connected false, so onSuccess does not run and the
                // request it carried is dropped.
                connected = responseCode == BillingClient.BillingResponse.OK;
                if (connected && onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next executeServiceRequest call starts a new
                // connection.
                connected = false;
            }
        });
    }

    /** Runs the request now if connected, else after connecting again. */
    public void executeServiceRequest(Runnable request) {
        if (connected) {
            request.run();
        } else {
            // The request rides on the reconnection as its onSuccess. If the new setup is not OK,
            // the request never runs and its caller gets no callback.
            startServiceConnection(request);
        }
    }

    public void initiatePurchaseFlow(final String skuId, final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build();
                // activity is used only here, as the screen the purchase flow is launched from.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // In-app purchases are queried and delivered first, then subscriptions, one after
                // the other on the same thread.
                listener.onQueryInAppPurchasesFinished(purchasesOf(BillingClient.SkuType.INAPP));
                listener.onQuerySubscriptionsFinished(purchasesOf(BillingClient.SkuType.SUBS));
            }
        });
    }

    private List<Purchase> purchasesOf(String skuType) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
        // A failed query or a null list both give an empty list, so the listener cannot tell a
        // failure from having no purchases.
        if (result.getResponseCode() != BillingClient.BillingResponse.OK || result.getPurchasesList() == null) {
            Log.w("BusRoutes", "queryPurchases(" + skuType + ") failed: " + result.getResponseCode());
            return new ArrayList<>();
        }
        return result.getPurchasesList();
    }

    public void querySkuDetailsAsync(final String skuType, final List<String> skuList, final SkuDetailsResponseListener responseListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, responseListener);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // Only OK results reach the listener, with null turned into an empty list. Other codes
            // are just logged.
            listener.onPurchasesUpdated(purchases == null ? new ArrayList<Purchase>() : purchases);
        } else {
            Log.d("BusRoutes", "Purchase flow ended with response " + responseCode);
        }
    }

    public void destroy() {
        // endConnection is called only on a ready client. connected is cleared either way, so a
        // later request would reconnect.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
        connected = false;
    }

    /** Hands the result of consuming a purchase to the manager's listener. */
    public static class ConsumeListener implements ConsumeResponseListener {
        private final BillingManager manager;

        public ConsumeListener(BillingManager manager) {
            this.manager = manager;
        }

        @Override
        public void onConsumeResponse(int responseCode, String purchaseToken) {
            // Reads the outer manager's private listener and passes the token first and the
            // response code second.
            manager.listener.onConsumeFinished(purchaseToken, responseCode);
        }
    }

    /** Consumes one purchase token, so a consumable product can be bought again. */
    public static class ConsumeTask implements Runnable {
        private final BillingManager manager;
        private final String purchaseToken;
        private final ConsumeListener consumeListener;

        public ConsumeTask(BillingManager manager, String purchaseToken, ConsumeListener consumeListener) {
            this.manager = manager;
            this.purchaseToken = purchaseToken;
            this.consumeListener = consumeListener;
        }

        @Override
        public void run() {
            manager.billingClient.consumeAsync(purchaseToken, consumeListener);
        }
    }
}
