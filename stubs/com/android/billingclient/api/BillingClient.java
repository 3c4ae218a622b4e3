// Stand-in for Google Play Billing Library 1.x's com.android.billingclient.api.BillingClient: a store for a user who
// hasn't paid. Setup answers OK, the listed products have prices, nothing is owned, and every purchase flow comes back
// cancelled. Only a test may record a purchase, through recordPurchaseForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BillingClient {
    /**
     * Only five response codes are declared in this stub, while the library's BillingResponse also
     * has others such as ITEM_ALREADY_OWNED, ERROR and DEVELOPER_ERROR, so handling of those can't
     * be reached here.
     */
    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public abstract void startConnection(BillingClientStateListener listener);
    public abstract void endConnection();
    public abstract boolean isReady();
    public abstract Purchase.PurchasesResult queryPurchases(String skuType);
    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);
    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);
    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context.getApplicationContext(); }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new StoreClient(context, listener);
        }
    }

    /**
     * Only tests call this (it is not in the real API, and nothing in the app may call it): the store records that
     * the user of this app bought the product, and tells the app's connected clients, as when a purchase flow ends.
     */
    public static void recordPurchaseForTest(Context context, String sku, String skuType) {
        Context app = context.getApplicationContext();
        Purchase purchase = new Purchase(sku, skuType, System.currentTimeMillis(), "token-" + sku + "-" + System.nanoTime());
        StoreClient.owned(app).add(purchase);
        for (StoreClient client : new ArrayList<>(StoreClient.connected)) {
            if (client.context == app) client.listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
        }
    }

    /** The store's side: products listed in its console and what each app's user owns (one store per app instance). */
    private static final class StoreClient extends BillingClient {
        private static final String[][] PRODUCTS = {
                {"busroutes_noads_1", SkuType.INAPP, "$3.49"},
                {"busroutes_geocoding_planning_2", SkuType.INAPP, "$0.99"},
                {"busroutes_3months_subscription_1", SkuType.SUBS, "$2.99"}};
        private static final Map<Context, List<Purchase>> ownedByApp = new WeakHashMap<>();
        static final List<StoreClient> connected = new ArrayList<>();

        final Context context;
        final PurchasesUpdatedListener listener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean ready;

        StoreClient(Context context, PurchasesUpdatedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        static synchronized List<Purchase> owned(Context app) {
            List<Purchase> list = ownedByApp.get(app);
            if (list == null) ownedByApp.put(app, list = new ArrayList<>());
            return list;
        }

        @Override public void startConnection(final BillingClientStateListener stateListener) {
            // isReady turns true here at once, before the setup callback runs and with no Play
            // Store connection; in the library a client is ready only after its service has bound.
            ready = true;
            if (!connected.contains(this)) connected.add(this);
            main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
        }

        @Override public void endConnection() {
            ready = false;
            connected.remove(this);
        }

        @Override public boolean isReady() { return ready; }

        @Override public Purchase.PurchasesResult queryPurchases(String skuType) {
            List<Purchase> list = new ArrayList<>();
            for (Purchase p : owned(context)) if (p.getSkuType().equals(skuType)) list.add(p);
            return new Purchase.PurchasesResult(BillingResponse.OK, list);
        }

        @Override public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
            final List<SkuDetails> list = new ArrayList<>();
            for (String[] p : PRODUCTS) {
                if (p[1].equals(params.getSkuType()) && params.getSkusList().contains(p[0])) list.add(new SkuDetails(p[0], p[2], "USD"));
            }
            main.post(() -> l.onSkuDetailsResponse(BillingResponse.OK, list));
        }

        /** The user backs out of the store's purchase dialog. */
        @Override public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }

        @Override public void consumeAsync(final String purchaseToken, final ConsumeResponseListener l) {
            boolean found = false;
            for (Purchase p : owned(context)) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    owned(context).remove(p);
                    found = true;
                    break;
                }
            }
            final int code = found ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
            main.post(() -> l.onConsumeResponse(code, purchaseToken));
        }
    }
}
