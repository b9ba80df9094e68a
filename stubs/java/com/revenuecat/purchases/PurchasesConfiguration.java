// Stand-in for RevenueCat Purchases: the configuration; the stand-in store needs none of it, so nothing is kept.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    private PurchasesConfiguration() {
    }

    public static class Builder {

        public Builder(Context context, String apiKey) {
        }

        public Builder appUserID(String appUserID) {
            return this;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
