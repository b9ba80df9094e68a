// Stand-in for RevenueCat Purchases: a past non-subscription purchase; the unpaid stand-in has none.
package com.revenuecat.purchases.models;

import java.util.Date;

public class Transaction {

    private final String productIdentifier;
    private final Date purchaseDate;

    public Transaction(String productIdentifier, Date purchaseDate) {
        this.productIdentifier = productIdentifier;
        this.purchaseDate = purchaseDate;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }
}
