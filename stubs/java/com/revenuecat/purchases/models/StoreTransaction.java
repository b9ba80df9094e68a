// Stand-in for RevenueCat Purchases: the transaction of a completed purchase; the unpaid stand-in completes none.
package com.revenuecat.purchases.models;

import java.util.List;

public class StoreTransaction {

    private final String orderId;
    private final List<String> productIds;
    private final long purchaseTime;

    public StoreTransaction(String orderId, List<String> productIds, long purchaseTime) {
        this.orderId = orderId;
        this.productIds = productIds;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    /**
     * The same list as getProductIds.
     */
    public List<String> getSkus() {
        return productIds;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
