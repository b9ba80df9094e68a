// Stand-in for Google Play Billing (pre-5 API): hears the answer to a consume request.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
