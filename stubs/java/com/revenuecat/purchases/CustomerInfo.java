// Stand-in for RevenueCat Purchases: the customer's purchases; unpaid, so no entitlements and no transactions.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.Transaction;

import java.util.Collections;
import java.util.List;

public class CustomerInfo {

    private final EntitlementInfos entitlements = new EntitlementInfos(Collections.<String, EntitlementInfo>emptyMap());

    CustomerInfo() {
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public List<Transaction> getNonSubscriptionTransactions() {
        return Collections.emptyList();
    }
}
