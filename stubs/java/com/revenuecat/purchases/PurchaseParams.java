// Stand-in for RevenueCat Purchases: what to buy; the stand-in store refuses every purchase, so nothing is kept.
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public class PurchaseParams {

    private PurchaseParams() {
    }

    public static class Builder {

        public Builder(Activity activity, StoreProduct storeProduct) {
        }

        public Builder(Activity activity, Package packageToPurchase) {
        }

        public PurchaseParams build() {
            return new PurchaseParams();
        }
    }
}
