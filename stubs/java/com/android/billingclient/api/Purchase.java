// Stand-in for Google Play Billing (pre-5 API): an owned purchase; the stand-in store never has one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;

    /**
     * Takes the fields directly; the real Purchase is built from the purchase JSON and its
     * signature.
     */
    public Purchase(String orderId, String sku, long purchaseTime, int purchaseState, String purchaseToken) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Only PURCHASED is defined here; the real class also has pending and unspecified states.
     */
    public static final class PurchaseState {

        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
