/*
 * Lists the product ids the app sells, so the billing screens can query their details by billing
 * type.
 */
package com.obvarex.android.busroutes.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

/** The products sold in the app, by billing type. */
public final class SkuCatalog {
    private SkuCatalog() {
    }

    /**
     * Any type other than SUBS, including null, gets the two in-app ids. Arrays.asList returns
     * fixed-size lists that cannot be added to.
     */
    public static List<String> getSkuList(String skuType) {
        if (BillingClient.SkuType.SUBS.equals(skuType)) {
            return Arrays.asList("busroutes_3months_subscription_1");
        }
        return Arrays.asList("busroutes_noads_1", "busroutes_geocoding_planning_2");
    }
}
