// Stand-in for Google Play Billing (pre-5 API): hears of new purchases; with nothing ever bought, it is never called.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
