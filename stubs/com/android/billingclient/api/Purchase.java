// Stand-in for Google Play Billing Library 1.x's com.android.billingclient.api.Purchase: one owned product.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String skuType;
    private final long purchaseTime;
    private final String purchaseToken;

    /**
     * Built from these fields here; the library's Purchase is built from the purchase JSON and its
     * signature.
     */
    Purchase(String sku, String skuType, long purchaseTime, String purchaseToken) {
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public String getPurchaseToken() { return purchaseToken; }
    String getSkuType() { return skuType; }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() { return responseCode; }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
